// Stand-in for android.support.v4.content.LocalBroadcastManager (the old support library, not
// served here), as one first-commit file still imports it. It is a manager of its own, apart
// from the androidx one, as the two libraries are. The project only sends through it and never
// registers a receiver with it, so only getInstance and sendBroadcast exist, and a broadcast
// sent through it reaches no receiver (sendBroadcast returns false, as the real one does then).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager();
        }
        return instance;
    }

    private LocalBroadcastManager() {
    }

    /** No receiver can be registered here, so none matches. */
    public boolean sendBroadcast(Intent intent) {
        return false;
    }
}

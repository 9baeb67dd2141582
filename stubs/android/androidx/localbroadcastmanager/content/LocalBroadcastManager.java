// Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (not served here):
// in-process broadcasts. Receivers are matched by their IntentFilter (action, type, scheme,
// data, categories) and called on the main looper, after sendBroadcast returns.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<ReceiverRecord> receivers = new ArrayList<>();

    private static final class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /**
     * One manager per application. (A new Application, as each Robolectric test brings, gets a
     * fresh manager, as a new process would.)
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    /** Removes every registration of receiver. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (int i = receivers.size() - 1; i >= 0; i--) {
                if (receivers.get(i).receiver == receiver) {
                    receivers.remove(i);
                }
            }
        }
    }

    /**
     * Queues intent for every receiver whose filter matches it; they are called on the main
     * looper. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (ReceiverRecord record : receivers) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(record.receiver);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        final Intent delivered = intent;
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : matched) {
                // A receiver unregistered after the send no longer gets it.
                if (isRegistered(receiver)) {
                    receiver.onReceive(appContext, delivered);
                }
            }
        });
        return true;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (ReceiverRecord record : receivers) {
                if (record.receiver == receiver) {
                    return true;
                }
            }
            return false;
        }
    }
}

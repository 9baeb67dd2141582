// Stand-in for the pen kit's service starter interface (the pen maker's kit, not in src; its name
// is the kit's obfuscated one).
package cn.renrador.pen;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;

public interface c {
    void startRenraDorService(Context context, boolean flag);

    void bindRenraDorService(Activity activity, ServiceConnection connection);

    void unBindRenraDorService(Activity activity, ServiceConnection connection);
}

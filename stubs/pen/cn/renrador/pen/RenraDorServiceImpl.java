// Stand-in for the pen kit's RenraDorServiceImpl (the pen maker's kit, not in src): starts, binds
// and unbinds the pen service (the stand-in's PenService).
package cn.renrador.pen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import cn.renrador.pen.service.PenService;

public class RenraDorServiceImpl implements c {
    private final Context context;

    public RenraDorServiceImpl(Context context) {
        this.context = context;
    }

    /** flag's meaning is the kit's own; the stand-in starts the service either way. */
    @Override
    public void startRenraDorService(Context context, boolean flag) {
        Context ctx = context != null ? context : this.context;
        ctx.startService(new Intent(ctx, PenService.class));
    }

    @Override
    public void bindRenraDorService(Activity activity, ServiceConnection connection) {
        activity.bindService(new Intent(activity, PenService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unBindRenraDorService(Activity activity, ServiceConnection connection) {
        activity.unbindService(connection);
    }
}

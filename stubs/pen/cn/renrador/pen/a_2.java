// Stand-in for the pen kit's pen service interface (the pen maker's kit, not in src; its names
// are the kit's obfuscated ones): a(cb)/b(cb) register and unregister a callback, e() is the
// connected pen, a() disconnects, a(address) connects, b(name) renames the pen.
package cn.renrador.pen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.renrador.pen.model.RobotDevice;

public interface a_2 extends IInterface {
    void a(b callback) throws RemoteException;

    void b(b callback) throws RemoteException;

    RobotDevice e() throws RemoteException;

    void a() throws RemoteException;

    void a(String address) throws RemoteException;

    void b(String name) throws RemoteException;

    /** The service side. The stand-in service runs in the app's process, so binders are local. */
    abstract class a extends Binder implements a_2 {
        private static final String DESCRIPTOR = "cn.renrador.pen.a_2";

        public a() {
            attachInterface(this, DESCRIPTOR);
        }

        public static a_2 a(IBinder binder) {
            return binder == null ? null : (a_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

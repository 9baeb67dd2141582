// Stand-in for the pen kit's pen service (the pen maker's kit, not in src): the bound service
// behind a_2. Connecting opens a PenDeviceConnection to the pen in reach at that address (a
// SimulatedPen); the pen's name is the Bluetooth device's. The pen paired before is the system
// property pen.paired (its address): when the app binds and registers its callback, the service
// reconnects it, as the kit's service reconnects its last pen.
package cn.renrador.pen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import cn.renrador.pen.a_2;
import cn.renrador.pen.b;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.service.device.PenDeviceConnection;
import cn.renrador.pen.service.device.SimulatedPen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PenService extends Service {
    private final List<b> callbacks = new CopyOnWriteArrayList<>();
    private PenDeviceConnection connection;
    private SimulatedPen pen;

    private final a_2.a binder = new a_2.a() {
        @Override
        public void a(b callback) {
            callbacks.add(callback);
            String paired = System.getProperty("pen.paired");
            if (paired != null && !paired.isEmpty()) {
                a(paired);
            }
        }

        @Override
        public void b(b callback) {
            callbacks.remove(callback);
        }

        @Override
        public RobotDevice e() {
            return isConnected() ? connection.getDevice() : null;
        }

        @Override
        public void a() {
            if (isConnected()) {
                connection.close();
            }
        }

        @Override
        public void a(String address) {
            if (isConnected()) {
                return;
            }
            String name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
            connection = new PenDeviceConnection(new RobotDevice(name, address, RobotDeviceType.T8A), callbacks);
            pen = new SimulatedPen(connection);
            connection.open(pen);
            pen.powerOn();
        }

        @Override
        public void b(String name) {
            if (isConnected()) {
                connection.getDevice().setName(name);
            }
        }
    };

    private boolean isConnected() {
        return connection != null && connection.isOpen();
    }

    /** The pen last connected to. */
    public SimulatedPen getPen() {
        return pen;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

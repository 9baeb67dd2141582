// Stand-in for the pen kit's service callback interface (the pen maker's kit, not in src; its name
// is the kit's obfuscated one): what the pen service reports to the app.
package cn.renrador.pen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Lists the calls the pen service makes to report pen events to the app. Unlike an AIDL-generated
 * stub, this app-side class a neither attaches its interface in a constructor nor overrides
 * onTransact. A callback therefore works only when the service calls its methods directly in the
 * same process, as PenService does here.
 */
public interface b extends IInterface {
    void checkPenPressureFinish(byte[] data) throws RemoteException;

    void checkPenPressusering() throws RemoteException;

    void onCleanDeviceDataWithType(int type) throws RemoteException;

    void onCloseReportedData(int type) throws RemoteException;

    void onMemorySizeCallBack(int size) throws RemoteException;

    void onOpneReportedData(int type) throws RemoteException;

    void onPageInfo(int currentPage, int totalPage) throws RemoteException;

    void onPageNumberAndCategory(int page, int category) throws RemoteException;

    void onPageNumberOnly(long page) throws RemoteException;

    void onRemoteLargeOffLineNoteSyncFinished(String json, String path) throws RemoteException;

    void onRemoteOffLineNoteHeadReceived(String json) throws RemoteException;

    void onRemoteOffLineNoteSyncFinished(String json, byte[] data) throws RemoteException;

    void onRemotePenPointPositionChanged(int deviceType, float x, float y, int pressure, byte state,
                                         int page) throws RemoteException;

    void onRemotePenPositionChanged(int x, int y, int value, int angle, byte state)
            throws RemoteException;

    void onRemotePenServiceError(String message) throws RemoteException;

    void onRemoteRobotKeyEvent(int event) throws RemoteException;

    void onRemoteStateChanged(int state, String address) throws RemoteException;

    void onRemoteSyncProgress(String key, int total, int progress) throws RemoteException;

    void onRemoteUpdateBattery(int battery) throws RemoteException;

    void onRemoteUpdateFirmwareFinished() throws RemoteException;

    void onRemoteUpdateFirmwareProgress(int progress, int total, String info) throws RemoteException;

    void onRemoteUpdateModuleFinished() throws RemoteException;

    void onRemoteUpdateModuleProgress(int progress, int total, String info) throws RemoteException;

    void onRequestModuleVersion(byte[] version) throws RemoteException;

    void onSetSyncPassWordWithOldPassWord(int type) throws RemoteException;

    void onSleeptimeCallBack(int minutes) throws RemoteException;

    void onStartSyncNoteWithPassWord(int type) throws RemoteException;

    void onSupportPenPressureCheck(boolean supported) throws RemoteException;

    void onWidthAndHeight(int width, int height) throws RemoteException;

    /** The app side, which the app's callback object extends. */
    abstract class a extends Binder implements b {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

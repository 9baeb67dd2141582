/*
 * Receives the pen service's callbacks as the stub object b.a and also acts as its binder death
 * recipient. Building it with a non-null Activity binds the service through RenraDorModel and
 * passes itself as the notify object that onServiceConnected registers. Position, state and
 * battery callbacks go on to the model, which updates its fields and notifies app listeners. The
 * other callbacks only log or are empty. binderDied rebinds with the stored activity and this same
 * object.
 */
package com.drabefen.manager.renraDor;

import android.app.Activity;
import android.os.IBinder;

import cn.renrador.pen.b;

import com.drabefen.log.Logger;

import java.util.Arrays;

/**
 *  蓝牙点阵笔各种事件通知回调接口
 */

public class RenraDorNotify extends b.a implements IBinder.DeathRecipient {
    private static final String TAG = "RenraDorNotify";

    // 绑定通信服务的activity
    private Activity activity;
    private RenraDorModel renraDorModel;

    public RenraDorNotify(Activity activity){
        this.activity = activity;
        this.renraDorModel = RenraDorModel.getInstance();
        // With a null activity nothing is bound here.
        if (null != activity) {
            // 绑定笔通信服务
            renraDorModel.bindRenraDorService(activity,this);
        }

    }

    /**
     * Releases the shared model and the point converter. The forwarding callbacks below use
     * renraDorModel, so this object is not to be used after release.
     */
    public void releaseObj(){
        // The model is released first, so it can still unregister this object and unlink it from
        // binder death before the converter is released and the field is cleared.
        RenraDorModel.releaseObj();
        RenraDorWbPointConverter.releaseObj();
        renraDorModel = null;
    }

    @Override
    public void binderDied() {
        try{
            // Rebinds with the same activity and this object. Any exception is logged rather than
            // thrown out of the death callback.
            renraDorModel.bindRenraDorService(activity,this);

        }catch(Exception e){
            Logger.error(TAG,e.getMessage());
        }
    }

    @Override
    public void checkPenPressureFinish(byte[] bytes) {
        Logger.info(TAG,"checkPenPressureFinish, data: " + Arrays.toString(bytes));
    }

    @Override
    public void checkPenPressusering() {
        Logger.info(TAG,"checkPenPressusering");
    }

    @Override
    public void onCleanDeviceDataWithType(int type) {
        Logger.info(TAG,"onCleanDeviceDataWithType, type: " + type);
    }

    @Override
    public void onCloseReportedData(int type) {
        Logger.info(TAG,"onCloseReportedData, type: " + type);
    }

    /**
     * Left empty, so the service's memory size report is accepted and ignored.
     */
    @Override
    public void onMemorySizeCallBack(int i) {

    }

    @Override
    public void onOpneReportedData(int type) {
        Logger.info(TAG,"onOpneReportedData, type: " + type);
    }

    @Override
    public void onPageInfo(int currentPage, int totalPage) {
        Logger.info(TAG,"onPageInfo, currentPage: " + currentPage + ", totalPage: " + totalPage);
    }

    @Override
    public void onPageNumberAndCategory(int currentPage, int category) {

        Logger.info(TAG,"onPageNumberAndCategory, currentPage: " + currentPage + ", category: " + category);
    }

    @Override
    public void onPageNumberOnly(long currentPage) {
        Logger.info(TAG,"onPageNumberOnly, currentPage: " + currentPage);
    }

    @Override
    public void onRemoteLargeOffLineNoteSyncFinished(String s, String s1) {

    }

    @Override
    public void onRemoteOffLineNoteHeadReceived(String json) {
        Logger.info(TAG,"onRemoteOffLineNoteHeadReceived, json: " + json);
    }

    @Override
    public void onRemoteOffLineNoteSyncFinished(String json, byte[] bytes) {
        Logger.info(TAG,"onRemoteOffLineNoteSyncFinished, json: " + json + ", data: " + Arrays.toString(bytes));
    }

    @Override
    public void onRemotePenPointPositionChanged(int i, float v, float v1, int i1, byte b, int i2) {

    }

    @Override
    public void onRemotePenPositionChanged(int xValue, int yValue, int value, int angle, byte state) {
        // The model posts one message per position listener rather than calling them here.
        renraDorModel.notifyRenraDorPositionChanged(xValue,yValue,value,angle,state);
    }

    @Override
    public void onRemotePenServiceError(String message) {
        Logger.info(TAG,"onRemotePenServiceError, msg: " + message);
    }

    @Override
    public void onRemoteRobotKeyEvent(int event) {
        Logger.info(TAG,"onRemoteRobotKeyEvent, event: " + event);

    }

    @Override
    public void onRemoteStateChanged(int state, String deviceAddress) {

        Logger.info(TAG,"onRemoteStateChanged, state: " + state + ", address: " + deviceAddress);
        // Logged and then forwarded; the model acts on states 6 and 0 and passes every state on to
        // its listeners.
        renraDorModel.notifyRenraDorStateChanged(state,deviceAddress);
    }

    @Override
    public void onRemoteSyncProgress(String key, int total, int progress) {

        Logger.info(TAG,"onRemoteSyncProgress, key: " + key + ", total: " + total + ", progress: " + progress);

    }

    @Override
    public void onRemoteUpdateBattery(int battery) {
        // Battery level goes to the model's single battery listener, if one is set.
        renraDorModel.notifyRobotBatteryChange(battery);
    }

    @Override
    public void onRemoteUpdateFirmwareFinished() {

        Logger.info(TAG,"onRemoteUpdateFirmwareFinished");
    }

    @Override
    public void onRemoteUpdateFirmwareProgress(int progress, int total, String info) {
        Logger.info(TAG,"UpdateFirmwareProgress, progress: " + progress + ", total: " + total + ", info: " + info);

    }

    @Override
    public void onRemoteUpdateModuleFinished() {
        Logger.info(TAG,"onRemoteUpdateModuleFinished");
    }

    @Override
    public void onRemoteUpdateModuleProgress(int progress, int total, String info) {

        Logger.info(TAG,"UpdateModuleProgress, progress: " + progress + ", total: " + total + ", info: " + info);

    }

    @Override
    public void onRequestModuleVersion(byte[] bytes) {

        Logger.info(TAG,"onRequestModuleVersion, data: " + Arrays.toString(bytes));
    }

    @Override
    public void onSetSyncPassWordWithOldPassWord(int type) {
        Logger.info(TAG,"onSetSyncPassWordWithOldPassWord, type: " + type);
    }

    @Override
    public void onSleeptimeCallBack(int minutes) {
        Logger.info(TAG,"onSleeptimeCallBack, minute: " + minutes);

    }

    @Override
    public void onStartSyncNoteWithPassWord(int type) {
        Logger.info(TAG,"onStartSyncNoteWithPassWord, type: " + type);
    }

    @Override
    public void onSupportPenPressureCheck(boolean supported) {
        Logger.info(TAG,"onSupportPenPressureCheck, flag: " + supported);

    }

    @Override
    public void onWidthAndHeight(int i, int i1) {

    }
}

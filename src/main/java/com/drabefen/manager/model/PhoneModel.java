/*
 * Relays outgoing phone-call requests for meeting invitees to a MeetingRoomConfState, and passes
 * the call results back to one registered OnPhoneInvitationCallBack. Callers reach a single shared
 * instance through getInstance. setMeetingRoomConfStateAndActivity must run before callInvitation,
 * callList or hangUp, because those methods call through meetingRoomConfState with no null check.
 * The onXxxCallBack methods log each event and forward it to the listener when one is set.
 */
package com.drabefen.manager.model;

import android.app.Activity;

import com.drabefen.log.Logger;
import com.drabefen.manager.interfaceclass.BaseUiHandler;
import com.drabefen.nativeapi.adaptor.CallUserInfo;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhoneModel {
    private static final String TAG = "PhoneModel";
    //拨打成功
    public static final int CALL_OUT_SUCCESS = 0;
    //拨打失败请重新拨打
    public static final int CALL_OUT_ERROE = 0x1001;
    //可用拨号线路不足
    public static final int INSUFFICIENT_NUMBER_OF_DIALING_PATHS = 0x3001;
    public static final int CALL_NUMBER_OF_DIALING_PATHS = 0x3002;
    //重复发送该用户或该号码
    public static final int REPEAT_CALL = 0x3003;


    ///  呼叫状态（自定义状态）----客户主动挂断
    public static final int CALL_HANGUP = 800;
    ///呼叫状态
    public static final int CALL_ACCEPT = 801;
    ///  呼叫状态（自定义状态）---呼叫中
    public static final int CALL_ING = 802;
    //呼叫对方错误
    public static final int CALL_ERROR = 803;
    ///  呼叫状态（自定义状态）---挂断中
    public static final int CALL_HANGUP_ING = 804;
    ///  呼叫状态（自定义状态）---挂断失败
    public static final int CALL_HANGUP_FAIL = 805;

    private MeetingRoomConfState meetingRoomConfState;
    /**
     * Created with no activity attached; setMeetingRoomConfStateAndActivity attaches one later,
     * and no other method of this class uses it.
     */
    private BaseUiHandler uiHandler;
    /**
     * Holds at most one listener, so each setOnPhoneInvitationCallBack replaces the previous one.
     */
    private OnPhoneInvitationCallBack phoneInvitationCallBack;

    private static PhoneModel instance;

    private PhoneModel() {
        uiHandler = new BaseUiHandler(null);
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PhoneModel getInstance() {
        if (instance == null) {
            instance = new PhoneModel();
        }
        return instance;
    }

    /**
     * 呼叫被邀请人信息
     * @param inviteeUserList 被邀请人信息集合
     * @param callType 呼叫类型
     */
    public void callInvitation(ArrayList<CallUserInfo> inviteeUserList, int callType) {
        for (CallUserInfo callUserInfo : inviteeUserList) {
            Logger.info(TAG, "callUserInfo =" + callUserInfo.id +","+ "phone:"+callUserInfo.userPhoneNumber);
        }

        // The conference API takes an array, and toArray with an empty array lets the list
        // allocate one of the right size, kept in list order.
        CallUserInfo[] array = inviteeUserList.toArray(new CallUserInfo[0]);

        meetingRoomConfState.callInvitation(array, callType);
    }
    /**
     * 呼叫会议成员
     *
     * @param macId  用户标识
     * @param roomId 房间的房间号
     * @param callType 呼叫类型
     */
    public void callList(long macId, long roomId, int callType) {
        Logger.info(TAG, "callList : userId" + macId + ",roomId :" + roomId + ",callType" + callType);

        meetingRoomConfState.callList(macId, roomId,callType);
    }

    /**
     * 挂断
     * @param inviteeUserList 被邀请人信息集合
     * @param callType 呼叫类型
     */
    public void hangUp(ArrayList<CallUserInfo> inviteeUserList,int callType) {

        Logger.info(TAG, "hangUp : listSize" + inviteeUserList.size());
        // Uses the same list-to-array conversion as callInvitation; an empty list still reaches
        // hangUp as a zero-length array.
        CallUserInfo[] array = inviteeUserList.toArray(new CallUserInfo[0]);

        meetingRoomConfState.hangUp(array, callType);
    }
    /**
     * 添加呼叫回调
     */
    public void onCallInvitationCallBack(ArrayList<CallUserInfo> userInfo) {
        Logger.info(TAG, "onCallInvitationCallBack : listSize" + userInfo.size());
        // With no listener registered, the event is only logged and then dropped; the three
        // callbacks below work the same way.
        if (phoneInvitationCallBack != null){
            phoneInvitationCallBack.onCallInvitationCallBack(userInfo);
        }
    }

    public void onCallListCallBack(CallUserInfo userInfo) {
        Logger.info(TAG, "onCallListCallBack : userInfo:" + userInfo.userNickname );

        if (phoneInvitationCallBack != null){
            phoneInvitationCallBack.onCallListCallBack(userInfo);
        }
    }

    public void onHangUpCallBack(CallUserInfo userInfo) {
        Logger.info(TAG, "onHangUpCallBack : userInfo:" + userInfo.userNickname );

        if (phoneInvitationCallBack != null){
            phoneInvitationCallBack.onHangUpCallBack(userInfo);
        }
    }

    public void onStateCallBack(CallUserInfo userInfo) {
        // Logs the nickname, phone number and call status on separate lines before forwarding.
        Logger.info(TAG, "onStateCallBack : userInfo:" + userInfo.userNickname );
        Logger.info(TAG, "onStateCallBack : userInfo:" + userInfo.userPhoneNumber );
        Logger.info(TAG, "onStateCallBack : userInfo:" + userInfo.callStatus );

        if (phoneInvitationCallBack != null){
            phoneInvitationCallBack.onStateCallBack(userInfo);
        }
    }




    /**
     * Receives the four results this model relays; each call runs on whatever thread invoked the
     * matching onXxxCallBack method here.
     */
    public interface OnPhoneInvitationCallBack {
        /**
         * @param listUserInfo  被邀请者列表
         */
        void onCallInvitationCallBack(ArrayList<CallUserInfo> listUserInfo);

        void onCallListCallBack(CallUserInfo userInfo);
        /**
         * @param userInfo  挂断的用户
         */
        void onHangUpCallBack(CallUserInfo userInfo);

        void onStateCallBack(CallUserInfo userInfo);

    }

    public void setOnPhoneInvitationCallBack(OnPhoneInvitationCallBack phoneInvitationCall) {
        this.phoneInvitationCallBack = phoneInvitationCall;
    }
    /**
     * Clears whichever listener is set, without checking who registered it.
     */
    public void removeOnPhoneInvitationCallBack() {
        this.phoneInvitationCallBack = null;
    }

    /**
     * Package-private hook that supplies the conference object the call methods depend on and
     * hands the weak activity reference to uiHandler.
     */
    void setMeetingRoomConfStateAndActivity(MeetingRoomConfState meetingRoomConfState,
                                            WeakReference<Activity> attachedActivity) {
        this.meetingRoomConfState = meetingRoomConfState;
        uiHandler.setAttachedActivity(attachedActivity);
    }
}

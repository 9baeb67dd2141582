/*
 * Keeps one list of chat messages, both received (onChatMsg) and sent (sendChatMessage), and
 * passes events to a single listener. The singleton uses double-checked locking on a volatile
 * field. Every room and user chat-permission callback becomes the same argument-free
 * onChatPermissionChanged, so the listener has to query permissions again itself. Sending goes
 * through the MeetingRoomConfState supplied by setMeetingRoomConfState, which must be set before
 * sendChatMessage is called.
 */
package com.drabefen.manager.model;

import com.drabefen.log.Logger;
import com.drabefen.nativeapi.adaptor.ChatMsgInfo;
import com.drabefen.nativeapi.adaptor.ChatProxyUser;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 聊天类
 */

public class ChatModel {
    private static final String TAG = "ChatModel";

    /**
     * Volatile is needed for the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile ChatModel instance;
    // 向所有人发送消息的userID
    public static final Long USER_ID_SEND_MSG_TO_ALL = 0L;

    /**
     * Guarded by this object's monitor. Messages are only added here and never removed, so the
     * list grows until releaseObj drops the instance.
     */
    private ArrayList<ChatMsgInfo> cacheChatMsg = new ArrayList<>();
    private MeetingRoomConfState meetingRoomConfState;
    /**
     * Each user copies it into a local before the null check, so a concurrent setter or releaseObj
     * cannot null it between the check and the call.
     */
    private volatile OnChatMsgListener msgListener;

    public interface OnChatMsgListener{
        void onChatMessage(ChatMsgInfo chatMsgInfo);

        void onChatPermissionChanged();
    }

    private ChatModel() {
    }

    public static ChatModel getInstance() {
        ChatModel result = instance;
        if (result == null) {
            synchronized (ChatModel.class) {
                result = instance;
                if (result == null) {
                    result = new ChatModel();
                    instance = result;
                }
            }
        }
        return result;
    }

    private void notifyChatPermissionChanged() {
        OnChatMsgListener listener = msgListener;
        if (listener != null) {
            listener.onChatPermissionChanged();
        }
    }

    static void releaseObj() {
        if (ChatModel.instance != null) {
            // The listener is detached first, so code still holding the old instance stops sending
            // notifications.
            ChatModel.instance.msgListener = null;
            ChatModel.instance = null;
        }
    }

    /**
     * Returns a snapshot taken under the lock. Arrays.asList gives a fixed-size list, so add and
     * remove throw UnsupportedOperationException, and messages that arrive later do not appear in
     * it.
     */
    public List<ChatMsgInfo> getCacheChatMsg() {
        synchronized (this) {
            ChatMsgInfo[] chatMsgArray = cacheChatMsg.toArray(new ChatMsgInfo[0]);
            return Arrays.asList(chatMsgArray);
        }
    }

    public boolean isMsgFromLocalUser(ChatMsgInfo msg) {
        return UserModel.getInstance().getLocalUser().getUserID() == msg.srcUserId;
    }

    public boolean isMsgToAllUsers(ChatMsgInfo msg) {
        return msg.dstUserId == USER_ID_SEND_MSG_TO_ALL;
    }

    /**
     * The message is cached under the lock, but the listener runs after the lock is released.
     */
    public void onChatMsg(ChatMsgInfo chatMsgInfo) {
        synchronized (this) {
            cacheChatMsg.add(chatMsgInfo);
        }
        OnChatMsgListener listener = msgListener;
        if (listener != null) {
            listener.onChatMessage(chatMsgInfo);
        }
    }

    public void onRoomEnableChat(boolean enableChat) {
        Logger.info(TAG, "onRoomEnableChat called, enableChat = " + enableChat);
        notifyChatPermissionChanged();
    }

    public void onRoomEnableP2PChat(boolean enableP2PChat) {
        Logger.info(TAG, "onRoomEnableP2PChat called, enableP2PChat = " + enableP2PChat);
        notifyChatPermissionChanged();
    }

    public void onRoomEnablePubChat(boolean enablePubChat) {
        Logger.info(TAG, "onRoomEnablePubChat called, enablePubChat = " + enablePubChat);
        notifyChatPermissionChanged();
    }

    public void onUserEnableChat(long userID, boolean enable) {
        notifyChatPermissionChanged();
    }

    /**
     * 发送聊天信息，将该消息添加到缓存，返回该消息对象
     * @param dstUserID 目的用户id
     * @param msg 聊天内容
     * @return 聊天内容对象
     */
    public ChatMsgInfo sendChatMessage(long dstUserID, String msg) {
        BaseUser srcUser = UserModel.getInstance().getLocalUser();

        // msg.getBytes() uses the platform default charset, and the send call below decodes with
        // the same default, so the text survives the round trip unchanged.
        ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
        chatMsgInfo.srcUserId = srcUser.getUserID();
        chatMsgInfo.dstUserId = dstUserID;
        chatMsgInfo.msg = msg.getBytes();

        //-----------------设置srcRealUser关联userId,displayName成员变量----------------
        ChatProxyUser srcRealUser = new ChatProxyUser();
        srcRealUser.userId = srcUser.getUserID();
        srcRealUser.displayName = srcUser.getNickName();
        //-----------------------------------------------------------------------------------

        //-----------------设置dstRealUser关联userId,displayName成员变量----------------
        ChatProxyUser dstRealUser = new ChatProxyUser();
        dstRealUser.userId = dstUserID;
        // A message to everyone gets a null display name. An unknown user ID leaves displayName at
        // ChatProxyUser's default.
        if (dstUserID == USER_ID_SEND_MSG_TO_ALL) {
            dstRealUser.displayName = null;
        } else {
            BaseUser dstUser = UserModel.getInstance().getUserById(dstUserID);
            if(dstUser != null) {
                dstRealUser.displayName = dstUser.getNickName();
            }
        }
        //-----------------------------------------------------------------------------------

        chatMsgInfo.srcRealUser = srcRealUser;
        chatMsgInfo.dstRealUser = dstRealUser;

        // The message is cached before it is sent, so it stays in the cache even if the send call
        // throws.
        synchronized (this) {
            cacheChatMsg.add(chatMsgInfo);
        }

        MeetingRoomConfState confState;
        confState = meetingRoomConfState;
        // Only the IDs and the text go to the conference state; srcRealUser and dstRealUser are
        // kept only in the cached and returned object.
        confState.chatMsg(chatMsgInfo.srcUserId, chatMsgInfo.dstUserId, new String(chatMsgInfo.msg));
        return chatMsgInfo;
    }

    public void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }

    public void setOnChatMstListener(OnChatMsgListener onChatMsgListener) {
        this.msgListener = onChatMsgListener;
    }
}

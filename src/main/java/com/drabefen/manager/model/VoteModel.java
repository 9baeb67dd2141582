/*
 * Keeps the process-wide list of votes reported by the native meeting layer and passes vote events
 * on to UI listeners. The native callbacks onStartVoteCallBack, onCloseVoteCallBack and
 * onStopVoteCallBack update the shared voteInfos list, which is guarded by locking on the list
 * itself. They then tell the single VoteStartListener or every registered VoteStopListener.
 * Outgoing actions such as closing a vote or submitting answers go through MeetingRoomConfState,
 * so setMeetingRoomConfState must be called before closeVoteById, closeAllVote, startVoting or
 * onVoteResult. activeVote uses the inherited Observable mechanism and always notifies on the main
 * thread.
 */
package com.drabefen.manager.model;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.log.Logger;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.VoteShareBean;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.adaptor.VoteInfo;
import com.drabefen.nativeapi.adaptor.VoteItem;
import com.drabefen.nativeapi.adaptor.VoteItemResult;
import com.drabefen.nativeapi.adaptor.VoteOption;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * 投票管理类
 */
public class VoteModel extends Observable {

    private static final String TAG = "VoteModel";

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile VoteModel instance;

    /**
     * 投票监听列表
     */
    private List<VoteStopListener> voteOperationListeners = new ArrayList<>();

    /**
     * 投票开始回调
     */
    private VoteStartListener voteStartListener;

    /**
     * Stays null until setMeetingRoomConfState is called; every close or submit method
     * dereferences it directly.
     */
    private MeetingRoomConfState meetingRoomConfState;

    /**
     * 原生保存的投票数据
     */
    private ArrayList<VoteInfo> voteInfos = new ArrayList<>();

    private VoteModel() {
    }

    /**
     * The first null test skips locking once the instance exists. The second test, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static VoteModel getInstance() {
        if (null == instance) {
            synchronized (VoteModel.class) {
                if (null == instance) {
                    instance = new VoteModel();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a fresh one with an empty vote list and
     * no listeners. Callers that still hold the old reference keep using the old state.
     */
    public static void releaseObj() {
        if (null != instance) {
            instance = null;
        }
    }


    /**
     * 在主线程通知观察者激活该投票
     */
    public void activeVote(final long voteId) {
        // Observable notifies observers on the calling thread, so calls from other threads are
        // posted to the main looper. setChanged must come before each notifyObservers, or no
        // observer is called. Observers receive the vote id as a boxed Long.
        if (UiHelper.isUiThread()) {
            setChanged();
            notifyObservers(voteId);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                setChanged();
                notifyObservers(voteId);
            });
        }
    }

    /**
     * 根据Id更新投票信息
     *
     * @param voteInfo
     */
    public void updateVoteInfo(VoteInfo voteInfo) {
        // Replaces the stored entry that has the same vote id, which moves the new object to the
        // end of the list. When no entry matches, voteInfo is not added at all.
        synchronized (voteInfos) {
            for (VoteInfo voteInfo1 : voteInfos) {
                if (voteInfo1.getVoteId() == voteInfo.getVoteId()) {
                    // 先删除
                    voteInfos.remove(voteInfo1);
                    // 再添加
                    voteInfos.add(voteInfo);
                    // Leaving the loop right after the remove matters, because continuing a
                    // for-each over a list that has just been modified throws
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Closes every stored vote on behalf of the local user, reports each one to every stop
     * listener, and empties the list. Removal goes through the iterator so the list can shrink
     * while it is being walked.
     */
    public void closeAllVote() {
        synchronized (voteInfos) {
            Iterator<VoteInfo> iterator = voteInfos.iterator();
            while (iterator.hasNext()) {
                VoteInfo voteInfo = iterator.next();
                // Requires UserModel to have a local user and meetingRoomConfState to be set;
                // either missing makes this throw while the lock is held.
                this.closeVoteById(UserModel.getInstance().getLocalUser().getUserID(),
                        voteInfo.getVoteId());
                if (!voteOperationListeners.isEmpty()) {
                    for (VoteStopListener voteOperationListener : voteOperationListeners) {
                        voteOperationListener.onCloseCallBack(voteInfo.getVoteId());
                    }
                }
                iterator.remove();
            }
        }
    }

    /**
     * 关闭投票
     *
     * @param userId 用户ID
     * @param voteId 投票ID
     */
    public void closeVoteById(long userId, long voteId) {
        // Throws NullPointerException when setMeetingRoomConfState has not been called.
        meetingRoomConfState.closeVote(userId, voteId);
    }

    /**
     * 通过VoteId，获取原生投票信息
     *
     * @param voteId
     */
    public VoteInfo findVoteInfoByVoteId(long voteId) {
        // Linear search under the list lock that returns the first match, or null when no stored
        // vote has this id.
        synchronized (voteInfos) {
            for (VoteInfo voteInfo : voteInfos) {
                if (voteInfo.getVoteId() == voteId) {
                    return voteInfo;
                }
            }
        }
        return null;
    }

    /**
     * 投票结果展示
     *
     * @param creatorId
     * @param voteInfo
     */
    public void onBrdVoteResultCallBack(long creatorId, VoteInfo voteInfo) {

    }

    /**
     * 投票关闭结果
     *
     * @param srcUserID
     * @param voteId
     */
    public void onCloseVoteCallBack(long srcUserID, long voteId) {
        // Removes every entry with this id, not only the first one. Listeners are told afterwards,
        // outside the lock, even when no entry matched.
        synchronized (voteInfos) {
            Iterator<VoteInfo> iterator = voteInfos.iterator();
            while (iterator.hasNext()) {
                VoteInfo voteInfo = iterator.next();
                if (voteInfo.getVoteId() == voteId) {
                    iterator.remove();
                }
            }
        }
        if (!voteOperationListeners.isEmpty()) {
            for (VoteStopListener voteOperationListener : voteOperationListeners) {
                voteOperationListener.onCloseCallBack(voteId);
            }
        }
    }

    /**
     * 开始投票
     *
     * @param srcUserId
     * @param voteInfo
     */
    public void onStartVoteCallBack(long srcUserId, VoteInfo voteInfo) {
        // Ids below zero are shifted up by 2^32, which turns a signed 32-bit value into its
        // unsigned form: -1 becomes 4294967295 and -2 becomes 4294967294. This happens before
        // logging and storing, so every later lookup and the share bean use the shifted id.
        if (voteInfo.getVoteId() < 0)
            voteInfo.setVoteId(voteInfo.getVoteId()+0x100000000L);
        // region: 逐项打印数据
        Logger.info(TAG, "" + "srcUserID :" + srcUserId);
        Logger.info(TAG, "" + "VoteInfo Name :" + voteInfo.getVoteName());
        Logger.info(TAG, "" + "VoteInfo Desc :" + voteInfo.getVoteDesc());
        Logger.info(TAG, "" + "VoteInfo userCount :" + voteInfo.getAllUserCount());
        Logger.info(TAG, "" + "VoteInfo createId :" + voteInfo.getCreateUserId());
        Logger.info(TAG, "" + "VoteInfo minute :" + voteInfo.getDurationMinute());
        Logger.info(TAG, "" + "VoteInfo id :" + voteInfo.getVoteId());

        // Assumes that getVoteItems and each item's getOptions return non-null collections.
        for (VoteItem voteItem : voteInfo.getVoteItems()) {
            Logger.info(TAG, "" + "VoteInfo voteItem type :" + voteItem.getType());
            Logger.info(TAG, "" + "VoteInfo voteItem content :" + voteItem.getContent());
            for (VoteOption voteOption : voteItem.getOptions()) {
                Logger.info(TAG, "" + "VoteInfo voteOption strText :" + voteOption.getStrText());
                Logger.info(TAG, "" + "VoteInfo voteOption localSel :" + voteOption.isLocalSel());
                Logger.info(TAG, "" + "VoteInfo voteOption votedCount :" + voteOption.getVotedCount());
            }
        }
        // endregion: 逐项打印数据
        synchronized (voteInfos) {
            // The start time is set before the add, so the entry is already complete when it
            // becomes visible in the list.
            voteInfo.setStartTime(System.currentTimeMillis());
            voteInfos.add(voteInfo);
        }
        // The bean carries the same, possibly shifted, id as the stored VoteInfo, so a later
        // setVoteShowing or close with that id refers to this vote.
        VoteShareBean voteShareBean = new VoteShareBean();
        voteShareBean.setId(voteInfo.getVoteId());
        voteShareBean.setVoteInfo(voteInfo);
        // 投票创建者设置
        voteShareBean.setStrId(srcUserId);

        // 设置voteShareBean标题
        voteShareBean.setTitle(voteInfo.getVoteName());
        voteShareBean.setType(RoomWndState.DataType.DATA_TYPE_VOTE);

        // Only the most recently set start listener gets the bean. When none is set, the vote is
        // still stored but nothing is handed on.
        if (null != voteStartListener) {
            voteStartListener.onStartCallBack(voteShareBean);
        }
    }

    /**
     * 停止投票
     *
     * @param voteId
     */
    public void onStopVoteCallBack(long srcUserId, long voteId) {
        // Only notifies listeners. Unlike onCloseVoteCallBack, it leaves the vote in voteInfos, so
        // findVoteInfoByVoteId still finds a stopped vote.
        if (!voteOperationListeners.isEmpty()) {
            for (VoteStopListener voteOperationListener : voteOperationListeners) {
                voteOperationListener.onStopCallBack(voteId);
            }
        }
    }

    /**
     * 提交当前用户的投票结果
     *
     * @param srcUserID    用户ID
     * @param voteId       投票ID
     * @param creatorId    创建者ID
     * @param isAnonymous  是否匿名投票：true 匿名投票；false 实名投票
     * @param voteItemList 结果列表
     */
    public void startVoting(long srcUserID, long voteId, long creatorId, boolean isAnonymous,
                            VoteItemResult[] voteItemList) {
        findVoteInfoByVoteId(creatorId);

        // Passes the answers straight to the native layer.
        meetingRoomConfState.voteResult(srcUserID, voteId, creatorId,
                isAnonymous, voteItemList);
    }


    /**
     * 设置投票为展示对象
     *
     * @param voteId 投票ID
     */
    public void setVoteShowing(long voteId) {
        ShareBeanManager.setShowById(voteId);
    }

    /**
     * 提交投票结果
     *
     * @param userId       用户ID
     * @param voteId       投票ID
     * @param creatorId    创建者ID
     * @param isAnonymous  是否匿名投票
     * @param itemList     投票下项集合
     */
    public void onVoteResult(long userId, long voteId,
                             long creatorId, boolean isAnonymous, VoteItemResult[] itemList) {
        // Makes the same native submission as startVoting, and throws when meetingRoomConfState is
        // unset.
        meetingRoomConfState.voteResult(userId, voteId,
                creatorId, isAnonymous, itemList);
    }


    /**
     * Keeps only one start listener; a later call replaces the earlier one.
     */
    public void setVoteStartListener(VoteStartListener voteStartListener) {
        this.voteStartListener = voteStartListener;
    }

    /**
     * Appends rather than replaces. Registering the same listener twice makes it receive every
     * callback twice, and listeners stay registered for the life of this instance.
     */
    public void setVoteStopListener(VoteStopListener voteStopListener) {
        voteOperationListeners.add(voteStopListener);
    }

    public void setMeetingRoomConfState(MeetingRoomConfState meetingRoomConfState) {
        this.meetingRoomConfState = meetingRoomConfState;
    }


    /**
     * Receives the share bean built in onStartVoteCallBack for each newly started vote.
     */
    public interface VoteStartListener {
        /**
         * 投票开始回调
         */
        void onStartCallBack(VoteShareBean voteShareBean);
    }

    /**
     * onCloseCallBack fires from closeAllVote and onCloseVoteCallBack, and onStopCallBack fires
     * from onStopVoteCallBack. Both are called on whatever thread invoked those methods.
     */
    public interface VoteStopListener {

        /**
         * 投票关闭回调
         *
         * @param voteId 投票ID
         */
        void onCloseCallBack(long voteId);

        /**
         * 投票停止回调
         *
         * @param voteId
         */
        void onStopCallBack(long voteId);
    }
}

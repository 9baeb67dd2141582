/*
 * Process-wide singleton that keeps two boolean flags for each user id, plus one global flag.
 * setState creates or overwrites a user's entry. updateState only changes entries that already
 * exist and removes one once both flags are false. The check methods combine a stored flag with a
 * caller's default, and reset clears the map and the global flag. State lives in a plain HashMap
 * inside the single instance.
 */
package com.drabefen.fmctv.model;

import java.util.HashMap;

/**
 * 会议内部各个状态的管理
 */
public final class MeetingStateManager {

    private boolean mIsViewQuestionEnd = false;

    private HashMap<Long, StateEntry> mStateEntryList = new HashMap<Long, StateEntry>();

    private MeetingStateManager() {
    }


    /**
     * 获取单例
     */
    public static MeetingStateManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 设置一个状态，已存在则覆盖
     */
    public void setState(long userId, boolean confirm, boolean cancel) {
        // An existing entry is changed in place rather than replaced.
        if (mStateEntryList.containsKey(userId)) {
            StateEntry entry = mStateEntryList.get(userId);
            entry.firstFlag = confirm;
            entry.secondFlag = cancel;
        } else {
            mStateEntryList.put(userId, new StateEntry(confirm, cancel));
        }
    }

    /**
     * 更新已有的状态，两个标志都为false时移除
     */
    public void updateState(long userId, boolean isEmpty, boolean selected) {
        // Unknown ids are ignored, so this method never creates an entry. For example, updating an
        // entry to (false, false) removes it, and a later hasStates may then return false.
        if (!mStateEntryList.containsKey(userId)) {
            return;
        }
        if (isEmpty || selected) {
            StateEntry entry = mStateEntryList.get(userId);
            entry.firstFlag = isEmpty;
            entry.secondFlag = selected;
        } else {
            mStateEntryList.remove(userId);
        }
    }

    public void setGlobalFlag(boolean isViewQuestionEnd) {
        this.mIsViewQuestionEnd = isViewQuestionEnd;
    }

    public boolean isGlobalFlag() {
        return mIsViewQuestionEnd;
    }

    /**
     * 没有记录时返回默认值，否则在第一个标志未设置时返回默认值
     */
    public boolean checkFirstFlag(long userId, boolean defFlag) {
        if (!mStateEntryList.containsKey(userId)) {
            return defFlag;
        }

        StateEntry entry = mStateEntryList.get(userId);
        // For a recorded user this is true only when the default is true and the stored first flag
        // is false. For example, stored true with default true gives false.
        if (!entry.firstFlag && defFlag) {
            return true;
        }

        return false;
    }

    /**
     * 没有记录时返回默认值，否则在第二个标志未设置时返回默认值
     */
    public boolean checkSecondFlag(long userId, boolean defFlag) {
        if (!mStateEntryList.containsKey(userId)) {
            return defFlag;
        }

        StateEntry entry = mStateEntryList.get(userId);
        // Same rule as checkFirstFlag, applied to the second flag.
        if (!entry.secondFlag && defFlag) {
            return true;
        }

        return false;
    }

    /**
     * 是否有状态记录
     */
    public boolean hasStates() {
        return !mStateEntryList.isEmpty();
    }

    /**
     * The instance is created when Holder is first touched, which is the first getInstance call.
     */
    private static class Holder {
        private static MeetingStateManager INSTANCE = new MeetingStateManager();
    }

    private class StateEntry {
        private boolean firstFlag = false;

        private boolean secondFlag = false;

        public StateEntry(boolean firstFlag, boolean secondFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
        }
    }

    /**
     * 清空所有状态
     */
    public void reset() {
        mIsViewQuestionEnd = false;
        mStateEntryList.clear();
    }
}

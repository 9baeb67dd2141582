/*
 * Holds the listeners for user updates in two registries: a deduplicated list of user-count
 * listeners, and a map from each single-bit update type, 1 through 8192, to a UserListenerParam.
 * The UserListenerParam splits state listeners by thread mode. A UserStateUpdateListener is
 * entered under every type whose bit is set in its mask, and getUserListenerParamByType returns
 * the lists for one type to the code that delivers updates. Copy-on-write lists let listeners be
 * added or removed while another thread iterates them.
 */
package com.drabefen.manager.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UserHelper {
    private Map<Integer, UserListenerParam> listenersMap;
    private CopyOnWriteArrayList<UserCountChangedListener> userCountChangedListeners;

    UserHelper() {
        userCountChangedListeners = new CopyOnWriteArrayList<>();
        initListenersMap();
    }

    @SuppressLint("UseSparseArrays")
    private void initListenersMap() {
        // Fourteen entries, one per bit from 1 to 8192. A capacity of 36 gives a resize threshold
        // of 27 at the default 0.75 load factor, so the map never grows.
        listenersMap = new HashMap<>(36);
        listenersMap.put(1, new UserListenerParam());
        listenersMap.put(2, new UserListenerParam());
        listenersMap.put(4, new UserListenerParam());
        listenersMap.put(8, new UserListenerParam());

        listenersMap.put(16, new UserListenerParam());
        listenersMap.put(32, new UserListenerParam());
        listenersMap.put(64, new UserListenerParam());
        listenersMap.put(128, new UserListenerParam());
        listenersMap.put(256, new UserListenerParam());

        listenersMap.put(512, new UserListenerParam());
        listenersMap.put(1024, new UserListenerParam());
        listenersMap.put(2048, new UserListenerParam());
        listenersMap.put(4096, new UserListenerParam());
        listenersMap.put(8192, new UserListenerParam());
    }

    public void addUserCountChangedListener(UserCountChangedListener listener) {
        // The contains check keeps each listener only once, so adding the same one again has no
        // effect.
        if (!userCountChangedListeners.contains(listener)) {
            userCountChangedListeners.add(listener);
        }
    }

    /**
     * 添加用户属性变化监听器
     *
     * @param listener
     */
    void addUserStateUpdateListener(UserStateUpdateListener listener) {
        if (listener == null) {
            return;
        }

        // Example: a mask of 5 (binary 101) matches keys 1 and 4 only. Bits above 8192 match no
        // key, and a mask of 0 registers nothing.
        for (Map.Entry<Integer, UserListenerParam> entry : listenersMap.entrySet()) {
            // 该监听器不监听该类型的更新
            if ((entry.getKey() & listener.updateTypeMask) == 0) {
                continue;
            }
            UserListenerParam param = entry.getValue();
            List<UserStateUpdateListener> listeners;
            if (listener.threadMode == UserStateUpdateListener.ThreadMode.POSTING) {
                // Finding the listener already present returns from the whole method, not just
                // from this type, so any types not yet visited are left as they are.
                if (param.postingListeners.contains(listener)) {
                    return;
                }
                listeners = param.postingListeners;
            } else {
                if (param.mainListeners.contains(listener)) {
                    return;
                }
                listeners = param.mainListeners;
            }

            listeners.add(listener);

        }

    }

    /**
     * 清空存储的所有数据，内部使用
     */
    void clear() {
        // Keeps the fourteen map entries and only empties their lists, so listeners can be added
        // again afterwards.
        userCountChangedListeners.clear();

        for (Map.Entry<Integer, UserListenerParam> entry : listenersMap.entrySet()) {
            UserListenerParam param = entry.getValue();
            param.postingListeners.clear();
            param.mainListeners.clear();
        }
    }

    public List<UserCountChangedListener> getUserCountChangedListeners() {
        // Returns the live list itself, not a copy.
        return userCountChangedListeners;
    }

    /**
     * 根据用户状态更新类型，获取对应的监听器
     *
     * @param type 用户状态更新
     * @return 返回UserListenParam的对象，该对象中有两个存储不同线程回调的监听器集合，内部使用，不对外开放
     */
    UserListenerParam getUserListenerParamByType(int type) {
        // Looks up an exact single-bit key; a combined value such as 3, or any other value not in
        // the map, gives null.
        return listenersMap.get(type);
    }

    public void removeUserCountChangedListener(UserCountChangedListener listener) {
        userCountChangedListeners.remove(listener);
    }

    /**
     * 移除添加过的监听器
     *
     * @param listener 用户信息更新监听器
     */
    void removeUserStateUpdateListener(UserStateUpdateListener listener) {
        // The listener must not be null, since its mask is read directly. It is removed, for each
        // matching type, from the list chosen by its thread mode; a list that does not hold it is
        // left unchanged.
        for (Map.Entry<Integer, UserListenerParam> entry : listenersMap.entrySet()) {
            // 如果该监听器不监听这类型用户信息更新
            if ((entry.getKey() & listener.updateTypeMask) == 0) {
                continue;
            }

            UserListenerParam param = entry.getValue();
            List<UserStateUpdateListener> listeners = listener.threadMode == UserStateUpdateListener.ThreadMode.POSTING
                    ? param.postingListeners : param.mainListeners;
            listeners.remove(listener);
        }
    }

    public interface UserCountChangedListener {
        void onUserCountChanged(int userCount);
    }

    /**
     * Represents user list data changed listener and provides the callback method {@link #onUserStateUpdate(int, BaseUser, BaseUser[])}.
     */
    public static abstract class UserStateUpdateListener {
        private int updateTypeMask;
        private ThreadMode threadMode;

        /**
         * Define in which thread callback method {@link #onUserStateUpdate(int, BaseUser, BaseUser[])}
         */
        public enum ThreadMode {
            /**
             * Run on update thread.  It's best to offload heavy lifting to a background thread, especially
             * if processing takes non-trivial time.
             */
            POSTING,

            /**
             * Run on the main thread.
             */
            MAIN
        }

        /**
         * A null thread mode falls back to POSTING. Mask and mode never change afterwards, so add
         * and remove always look at the same lists.
         */
        public UserStateUpdateListener(int updateTypeMask, ThreadMode threadMode) {
            this.updateTypeMask = updateTypeMask;
            this.threadMode = threadMode == null ? ThreadMode.POSTING : threadMode;
        }

        /**
         * This method will be invoked when user state is updated.
         *
         * @param updateType    The update type.
         * @param previousUser  Saved previous user state.
         * @param currentUser   Latest user state.
         */
        public abstract void onUserStateUpdate(int updateType, BaseUser previousUser, BaseUser[] currentUser);

    }

    /**
     * Inner used.
     */
    static class UserListenerParam {
        /**
         * 存储的在非主线程回调更新信息的用户信息更新监听器
         */
        final List<UserStateUpdateListener> postingListeners;

        /**
         * 用于存储需要在主线程回调更新信息的用户信息更新监听器集合
         */
        final List<UserStateUpdateListener> mainListeners;

        /**
         * Copy-on-write lists, so a listener added or removed during delivery does not disturb an
         * iteration already in progress.
         */
        UserListenerParam() {
            postingListeners = new CopyOnWriteArrayList<>();
            mainListeners = new CopyOnWriteArrayList<>();
        }
    }
}

/*
 * Maps a room user's userRight value to a BaseUser subclass: 1 gives a listener, 2 an attender and
 * 3 a chair.
 */
package com.drabefen.manager.model.user;

import com.drabefen.log.Logger;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;

public class UserFactory {

    private static final String TAG = "UserFactory";

    public BaseUser createUser(RoomUserInfo userInfo) {
        BaseUser result;

        switch (userInfo.userRight) {
            case 1:
                result = new ListenerUser(userInfo);
                break;
            case 2:
                result = new AttenderUser(userInfo);
                break;
            case 3:
                result = new ChairUser(userInfo);
                break;
            // Any other value, including 0, is logged and still produces a ListenerUser, so
            // createUser never returns null.
            default:
                // Unknown right: fall back to a listener
                Logger.error(TAG, "create User return null, userRight = " + (int) userInfo.userRight);
                result = new ListenerUser(userInfo);
                break;
        }

        return result;
    }

}

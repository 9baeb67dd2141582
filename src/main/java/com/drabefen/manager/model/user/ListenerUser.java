/*
 * With isListener true, UserModel neither requests the main speaker role for this user nor grants
 * it to them; other behaviour comes from BaseUser.
 */
package com.drabefen.manager.model.user;

import com.drabefen.manager.model.BaseUser;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;

/**
 * A user whose right is 1 (listener).
 */
public class ListenerUser extends BaseUser {

    public ListenerUser(RoomUserInfo userInfo) {
        super(userInfo);
    }

    @Override
    public boolean isChair() {
        return false;
    }

    @Override
    public boolean isAttender() {
        return false;
    }

    @Override
    public boolean isListener() {
        return true;
    }
}

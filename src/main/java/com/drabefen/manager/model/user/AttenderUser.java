/*
 * Fixes the role checks for an attender: isAttender is true while isChair and isListener are
 * false; all other behaviour comes from BaseUser.
 */
package com.drabefen.manager.model.user;

import com.drabefen.manager.model.BaseUser;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;

/**
 * A user whose right is 2 (attender).
 */
public class AttenderUser extends BaseUser {

    public AttenderUser(RoomUserInfo userInfo) {
        super(userInfo);
    }

    @Override
    public boolean isChair() {
        return false;
    }

    @Override
    public boolean isAttender() {
        return true;
    }

    @Override
    public boolean isListener() {
        return false;
    }
}

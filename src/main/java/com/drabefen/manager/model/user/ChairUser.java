/*
 * With isChair true, UserModel.requestLocalMainSpeaker takes the main speaker role at once instead
 * of waiting; other behaviour comes from BaseUser.
 */
package com.drabefen.manager.model.user;

import com.drabefen.manager.model.BaseUser;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;

/**
 * A user whose right is 3 (chair).
 */
public class ChairUser extends BaseUser {

    public ChairUser(RoomUserInfo userInfo) {
        super(userInfo);
    }

    @Override
    public boolean isChair() {
        return true;
    }

    @Override
    public boolean isAttender() {
        return false;
    }

    @Override
    public boolean isListener() {
        return false;
    }
}

/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * ClientUpdate's natives, the client's update check. startUpdate asks the login server in the
 * engine's login cache (as ShadowLoginConfState does) for a newer version than the client
 * config's, on its own engine thread, and answers once through the notify it was given, unless
 * the check is destroyed first. A server that can't be asked counts as offering none.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.NetworkParam;
import com.drabefen.nativeapi.interfaces.ClientUpdate;
import com.drabefen.nativeapi.interfaces.ClientUpdateNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ClientUpdate.class)
public class ShadowClientUpdate {

    @Implementation
    protected int startUpdate(final ClientUpdateNotify notify) {
        final int handle = Engine.newHandle(notify);
        final LoginParam param = Engine.getLoginCache();
        final NetworkParam network = Engine.getNetworkCache();
        Thread check = new Thread(() -> {
            ShadowLoginConfState.Offer offer = ShadowLoginConfState.updateOffer(param, network);
            if (!Engine.isLive(handle) || notify == null) {
                return;
            }
            if (offer == null) {
                notify.onNoUpdate();
            } else {
                notify.onUpdate(offer.mustUpdate, offer.version, new String[]{offer.url});
            }
        }, "engine-update");
        check.setDaemon(true);
        check.start();
        return handle;
    }

    @Implementation
    protected void destroy(int objId) {
        Engine.destroyHandle(objId);
    }
}

/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads):
 * RemoteFileConvert's natives, uploading a document to the room's file server, which converts it.
 * State lives in ShareEngine; progress comes through the RemoteFileConvertNotify given to init.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.RemoteFileConvert;
import com.drabefen.nativeapi.interfaces.RemoteFileConvertNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteFileConvert.class)
public class ShadowRemoteFileConvert {

    @Implementation
    protected boolean init(RemoteFileConvertNotify notify) {
        return ShareEngine.initConvert(notify);
    }

    /**
     * size: the most pages the converted document keeps.
     */
    @Implementation
    protected long convert(String parentGuid, String path, boolean saveToRoom, String format, int size) {
        return ShareEngine.convert(parentGuid, path, size);
    }

    @Implementation
    protected void cancel(long fileId) {
        ShareEngine.cancelJob(fileId);
    }

    @Implementation
    protected void release() {
        ShareEngine.releaseConvert();
    }
}

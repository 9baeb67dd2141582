package com.drabefen.fmctv.settings;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.ThreadPoolManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/** The device's cameras as Robolectric's camera shadow holds them. */
final class Cameras {
    private Cameras() {
    }

    /**
     * count cameras: 0 back, the others front; a fresh controller. Waits first for the camera
     * count the app takes at start on its pool thread, so that it opens no camera meanwhile.
     */
    static void install(int count) {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ThreadPoolManager.getInstance(), "coreExecutor");
        for (long end = System.currentTimeMillis() + 30000; pool != null
                && pool.getActiveCount() + pool.getQueue().size() > 0 && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        CameraDeviceController.getInstance().closePreviewCamera();
        CameraDeviceController.getInstance().releaseObj();
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < count; i++) {
            add(i, i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    static void add(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Adds preview sizes (width, height pairs) to the camera's supported ones. */
    static void addSizes(int id, int... wh) {
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        for (int i = 0; i < wh.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(wh[i], wh[i + 1]);
        }
        camera.setParameters(parameters);
        camera.release();
    }
}

package com.drabefen.fmctv.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.ThreadPoolManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The device's cameras as Robolectric's camera shadow holds them. */
final class Cameras {
    private Cameras() {
    }

    /**
     * count cameras: 0 back, the others front; a fresh controller. Waits first for the camera
     * count the app takes at start on its pool thread, so that it opens no camera meanwhile: that
     * open would put camera 0's default parameters back over the ones addSizes fills. The pool is
     * shut down and awaited, since a task a worker has taken but not yet begun shows as neither
     * queued nor active; the next app start builds a fresh pool.
     */
    static void install(int count) {
        ThreadPoolManager manager = ThreadPoolManager.getInstance();
        ThreadPoolExecutor pool = ReflectionHelpers.getField(manager, "coreExecutor");
        if (pool != null) {
            pool.shutdown();
            try {
                assertTrue("camera count still running", pool.awaitTermination(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ReflectionHelpers.setField(manager, "coreExecutor", null);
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

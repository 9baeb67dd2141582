/*
 * Surface view that hands its drawing surface to a shared camera controller for preview and closes
 * the preview when the surface goes away. The controller is fetched once at construction. After
 * that, surface callbacks drive it: creation only checks for a camera, each size or format change
 * binds the holder and starts preview, and when no camera is found a toast is shown instead.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.CameraDeviceController;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private CameraDeviceController cameraController;
    private SurfaceHolder holder;

    public CameraPreview(Context context) {
        super(context);
        initHolder();
    }

    private void initHolder() {
        // 获取SurfaceHolder的对象
        this.holder = getHolder();
        // 添加surfaceHolder的回调函数
        holder.addCallback(this);
        cameraController = CameraDeviceController.getInstance();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 设置CameraPreview
        if (cameraController.hasCamera()){
            // This runs on every surface change, not just the first, so the holder is bound and
            // preview restarted each time.
            cameraController.setSurfaceViewHolderAndPreview(holder);
        } else {
            ToastUtils.showShort(getContext(), "未找到摄像头设备");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!cameraController.hasCamera()){
            ToastUtils.showShort(getContext(), "未找到摄像头设备");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This is called whether or not a camera was found.
        cameraController.closePreviewCamera();
    }
}

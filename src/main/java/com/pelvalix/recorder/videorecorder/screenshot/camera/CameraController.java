package com.pelvalix.recorder.videorecorder.screenshot.camera;

import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.WindowManager;

import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.util.SystemServiceUtils;

/**
 * Opens one camera of the device at a time and shows its preview in the CameraPreview: the
 * preview size nearest to the view's, turned as the screen is, the view kept at its ratio.
 */
public class CameraController {

    private static CameraController instance;

    private CameraPreview preview;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean rotated;

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public void setPreview(CameraPreview preview) {
        this.preview = preview;
    }

    /**
     * Opens the camera of that id for a view of that size, in place of any open one. A camera
     * that can't be had (missing, or in use elsewhere) leaves the preview empty.
     */
    public void openCamera(int cameraId, int width, int height) {
        closeCamera();
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = getDisplayDegrees(info);
            rotated = degrees % 180 != 0;
            Camera.Parameters parameters = camera.getParameters();
            previewSize = parameters.getSupportedPreviewSizes().get(0);
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (Math.abs(size.width * size.height - width * height)
                        < Math.abs(previewSize.width * previewSize.height - width * height)) {
                    previewSize = size;
                }
            }
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(degrees);
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e) {
            Logger.error(e, "camera %d can't be opened", cameraId);
            closeCamera();
            return;
        }
        preview.setAspectRatio(rotated ? previewSize.height : previewSize.width,
                rotated ? previewSize.width : previewSize.height);
        updatePreviewSize(width, height);
    }

    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The view is now this size: the picture fills it from the middle, cut rather than stretched
     * where the ratios differ.
     */
    public void updatePreviewSize(int width, int height) {
        if (camera == null || width == 0 || height == 0) {
            return;
        }
        float pictureWidth = rotated ? previewSize.height : previewSize.width;
        float pictureHeight = rotated ? previewSize.width : previewSize.height;
        float scale = Math.max(width / pictureWidth, height / pictureHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(pictureWidth * scale / width, pictureHeight * scale / height, width / 2f, height / 2f);
        preview.applyTransform(matrix);
    }

    /**
     * The turn that shows the camera's picture upright on the screen as it is turned now (the
     * rule of Camera.setDisplayOrientation).
     */
    private static int getDisplayDegrees(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) SystemServiceUtils.getService("window");
        int screen = windowManager.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + screen) % 360) % 360;
        }
        return (info.orientation - screen + 360) % 360;
    }
}

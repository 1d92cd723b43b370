package com.pelvalix.recorder.videorecorder.screenshot.camera;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

/**
 * The view that shows what CameraController's camera sees.
 */
public interface CameraPreview {

    /**
     * The surface the camera draws into; null until the view has one.
     */
    SurfaceTexture getSurfaceTexture();

    /**
     * The view keeps this width-to-height ratio, the camera picture's as shown.
     */
    void setAspectRatio(int width, int height);

    /**
     * Maps the camera picture onto the view.
     */
    void applyTransform(Matrix matrix);
}

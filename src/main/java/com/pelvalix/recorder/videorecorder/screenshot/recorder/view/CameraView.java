/*
 * Shows a camera preview in a TextureView and hands all camera work to the shared
 * CameraController. The constructor registers the view as that controller's preview and as its own
 * surface listener. The camera is then opened once the surface exists, given the new size when
 * that changes, and closed when the surface is destroyed. The controller calls back through
 * setAspectRatio and applyTransform, and onMeasure trims the view to the stored ratio.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.fenmeza.jbase.Logger;
import com.pelvalix.recorder.videorecorder.screenshot.camera.CameraController;
import com.pelvalix.recorder.videorecorder.screenshot.camera.CameraPreview;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener, CameraPreview {

    private int ratioWidth = 0;
    private int ratioHeight = 0;
    private CameraController controller;
    /**
     * Index of the camera to open; it starts at 0 and only switchCamera advances it.
     */
    private int cameraId;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        controller = CameraController.getInstance();
        controller.setPreview(this);
        setSurfaceTextureListener(this);
    }

    @Override
    public void applyTransform(Matrix matrix) {
        setTransform(matrix);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero ratio keeps the full measure-spec size, as happens before any setAspectRatio call
        // or after the surface is destroyed.
        if (0 == ratioWidth || 0 == ratioHeight) {
            Logger.log(" => onMeasure: 0");
        } else {
            Logger.log(" => onMeasure: ratio w %d, ratio h %d", ratioWidth, ratioHeight);
            // Keeps the side that fits and shrinks the other: for 1080x1920 with ratio 3:4,
            // 1920*3/4 is 1440, which is more than 1080, so the height becomes 1080*4/3 = 1440.
            if (width < height * ratioWidth / ratioHeight) {
                Logger.log(" => onMeasure: width");
                height = width * ratioHeight/ ratioWidth;
            } else {
                Logger.log(" => onMeasure: height");
                width = height * ratioWidth/ ratioHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.log(" => onSurfaceTextureAvailable: ");
        controller.openCamera(cameraId, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        controller.closeCamera();
        // Clearing the ratio makes the next measure use the full size until the controller sets a
        // new ratio.
        ratioWidth = 0;
        ratioHeight = 0;
        // Returning true tells the framework to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.log(" => onSurfaceTextureSizeChanged: w %d, h %d", width, height);
        controller.updatePreviewSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Shows the device's next camera, when it has more than one.
     */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 1) {
            // Wraps round: with two cameras, id 1 becomes 0, and the camera is reopened at the
            // view's current size.
            cameraId = (cameraId + 1) % count;
            controller.openCamera(cameraId, getWidth(), getHeight());
        }
    }

    @Override
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

}

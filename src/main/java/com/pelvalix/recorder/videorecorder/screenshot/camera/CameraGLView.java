package com.pelvalix.recorder.videorecorder.screenshot.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The camera preview inside the floating camera bubble.
 */
public class CameraGLView extends GLSurfaceView {

    public CameraGLView(Context context) {
        super(context);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchCamera() {
        throw new UnsupportedOperationException("not yet: overlay");
    }
}

/*
 * Wraps one EGLSurface of an EglContext and forwards current, swap and destroy to it. release
 * nulls the surface, so later releases do nothing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * A surface of an EglContext; making it current also sets the viewport to its size.
 */
public class EglWindowSurface {
    private final EglContext egl;
    private EGLSurface surface;

    EglWindowSurface(EglContext egl, EGLSurface surface) {
        this.egl = egl;
        this.surface = surface;
    }

    public void makeCurrent() {
        egl.makeCurrent(surface);
        // The viewport follows the surface's real size, so a 720x1280 window gets a 720x1280
        // viewport and a 1x1 pbuffer gets 1x1.
        GLES20.glViewport(0, 0, egl.query(surface, EGL14.EGL_WIDTH), egl.query(surface, EGL14.EGL_HEIGHT));
    }

    public boolean swap() {
        return egl.swap(surface);
    }

    public void release() {
        if (surface != null) {
            egl.destroy(surface);
            surface = null;
        }
    }
}

/*
 * Sets up EGL on the default display with an 8-bit RGBA, GLES 2, recordable config and one
 * context, and owns them for the surfaces made from it. Those surfaces come back wrapped as
 * EglWindowSurface, which calls the package-private makeCurrent, swap, query and destroy here with
 * its own EGLSurface. Passing another EglContext shares that context's GL objects, such as
 * textures, with the new one. release unbinds, destroys the context, releases the thread's EGL
 * state and terminates the display. Because it nulls display, a second call does nothing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 display, config and GLES 2 context, optionally sharing textures with another one.
 * Surfaces made from it can be handed to a video encoder (the config is recordable).
 */
public class EglContext {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    public EglContext(EglContext shared, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Fills version[0] and version[1] with the EGL major and minor numbers, which are not used
        // further.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one match; a false return and zero matches both end in the same
        // exception.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        config = configs[0];
        // Client version 2 agrees with the ES2 renderable bit requested in the config.
        context = EGL14.eglCreateContext(display, config,
                shared != null ? shared.context : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /**
     * A window surface drawing into the given Surface (or SurfaceTexture).
     */
    public EglWindowSurface createFromSurface(Object surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        return new EglWindowSurface(this, eglSurface);
    }

    /**
     * An off-screen surface, for a thread that must keep a context current between frames.
     */
    public EglWindowSurface createOffscreen(int width, int height) {
        // A pbuffer of the given size in pixels, such as 1x1 for a thread that only needs some
        // surface current.
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        return new EglWindowSurface(this, eglSurface);
    }

    void makeCurrent(EGLSurface surface) {
        // The same surface serves for both drawing and reading.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    boolean swap(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * If the query fails, value keeps its initial 0, so 0 is returned.
     */
    int query(EGLSurface surface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, surface, what, value, 0);
        return value[0];
    }

    void destroy(EGLSurface surface) {
        // Unbinding first means the surface is not current when destroyed. The calling thread is
        // then left with no context current until makeCurrent runs again.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
    }

    public void release() {
        if (display != null) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
            display = null;
        }
    }
}

package com.pelvalix.recorder.videorecorder.screenshot.media.glutils;

import android.util.Log;

import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl.EglContext;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.egl.EglWindowSurface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread owning an EGL context: it runs queued events with its own small off-screen surface
 * current, until releaseSelf. Start it with new Thread(renderThread).
 */
public abstract class GLRenderThread implements Runnable {
    private static final String TAG = "GLRenderThread";
    private final EglContext sharedContext;
    private final int flags;
    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private final Runnable quit = new Runnable() {
        @Override
        public void run() {
        }
    };
    private EglContext egl;
    private EglWindowSurface ownSurface;

    public GLRenderThread(EglContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
        this.flags = flags;
    }

    /**
     * Called on the thread once its context is current, before any event.
     */
    protected abstract void initialize();

    /**
     * A message sent with offer, run on the thread.
     */
    protected abstract Object onMessage(int what, int arg1, int arg2, Object obj);

    /**
     * An event threw; returning true ends the thread.
     */
    protected abstract boolean onError(Exception e);

    /**
     * Called on the thread before its context goes.
     */
    protected abstract void releaseResources();

    public EglContext getEgl() {
        return egl;
    }

    public void makeCurrent() {
        ownSurface.makeCurrent();
    }

    public void queueEvent(Runnable event) {
        events.offer(event);
    }

    public void offer(final int what, final int arg1, final int arg2, final Object obj) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                onMessage(what, arg1, arg2, obj);
            }
        });
    }

    /**
     * Ends the thread after the events queued so far.
     */
    public void releaseSelf() {
        queueEvent(quit);
    }

    @Override
    public void run() {
        egl = new EglContext(sharedContext, flags);
        ownSurface = egl.createOffscreen(1, 1);
        makeCurrent();
        try {
            initialize();
            while (true) {
                Runnable event = events.take();
                if (event == quit) {
                    break;
                }
                try {
                    event.run();
                } catch (Exception e) {
                    if (onError(e)) {
                        break;
                    }
                    Log.w(TAG, "event:", e);
                }
            }
        } catch (InterruptedException ignored) {
            // ends the thread
        } finally {
            releaseResources();
            ownSurface.release();
            egl.release();
        }
    }
}

/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: what the trimmer, composer, transcoder and editor share.
 * One job that writes destPath on a worker thread and tells the listener, from that thread, its
 * progress and then its success, failure or cancellation (an error after a cancel counts as the
 * cancel); a failed or canceled job leaves no file.
 */
package com.qiniu.pili.droid.shortvideo;

import java.io.File;
import java.io.IOException;

abstract class MediaJob implements Runnable {
    /** The error code of a job that could not read its input or write its output. */
    static final int ERROR_FAILED = -1;

    final String destPath;
    private final PLVideoSaveListener listener;
    volatile boolean canceled;
    private float reported = -1;

    MediaJob(String destPath, PLVideoSaveListener listener) {
        this.destPath = destPath;
        this.listener = listener;
    }

    void start() {
        new Thread(this, getClass().getSimpleName()).start();
    }

    void cancel() {
        canceled = true;
    }

    abstract void work() throws IOException;

    /** Passes on progress from 0 to 1 in steps of at least a hundredth. */
    void progress(float progress) {
        if (progress - reported >= 0.01f || (progress >= 1 && reported < 1)) {
            reported = progress;
            listener.onProgressUpdate(Math.min(progress, 1));
        }
    }

    @Override
    public final void run() {
        boolean failed = false;
        try {
            work();
        } catch (IOException | RuntimeException e) {
            failed = true;
        }
        if (failed && !canceled) {
            new File(destPath).delete();
            listener.onSaveVideoFailed(ERROR_FAILED);
        } else if (canceled) {
            new File(destPath).delete();
            listener.onSaveVideoCanceled();
        } else {
            listener.onSaveVideoSuccess(destPath);
        }
    }
}

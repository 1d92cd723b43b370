/*
 * Hands MessageCallback calls to the main thread or to a single background HandlerThread. The
 * handlers are made on first use, the worker thread is started the first time the worker handler
 * is needed, and each queue is created by its first post. Message codes travel as Message.what and
 * reach the callback unchanged with arg1, arg2 and obj; the posts here always leave arg1 and arg2
 * at 0.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

/**
 * Runs callbacks on the main thread or on one shared worker thread. Each post queues one callback
 * and sends one message, and each handled message takes the oldest queued callback. Callbacks are
 * therefore matched to messages in send order, not by message code; a post queues and sends under
 * one lock, so posts from several threads keep the two orders the same.
 */
public class ThreadMessenger {
    private static Handler mainHandler;
    private static Handler workerHandler;
    private static HandlerThread workerThread;

    /**
     * Vector makes each add and remove atomic, since posts add from any thread while the handler
     * thread removes.
     */
    private static Vector<MessageCallback> mainQueue;
    private static Vector<MessageCallback> workerQueue;

    private static Looper workerLooper;

    public interface MessageCallback {
        void onMessage(int msg, int arg1, int arg2, Object obj);
    }

    public static final Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    // A message that finds the queue empty is dropped without a call.
                    if (mainQueue != null && mainQueue.size() > 0) {
                        MessageCallback callback = mainQueue.remove(0);
                        if (callback != null) {
                            callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                        }
                    }
                }
            };
        }
        return mainHandler;
    }

    public static synchronized void postToMain(MessageCallback callback, int msg) {
        if (mainQueue == null) {
            mainQueue = new Vector<>();
        }
        mainQueue.add(callback);
        // The empty-message form leaves obj null, which callers such as the image repository use
        // to tell a plain refresh from one that carries an item.
        getMainHandler().sendEmptyMessage(msg);
    }

    public static synchronized void postToMain(MessageCallback callback, int msg, Object obj) {
        if (mainQueue == null) {
            mainQueue = new Vector<>();
        }
        mainQueue.add(callback);
        Message.obtain(getMainHandler(), msg, obj).sendToTarget();
    }

    public static final Handler getWorkerHandler() {
        if (workerHandler == null) {
            // HandlerThread.getLooper waits until the thread's looper exists, so the handler below
            // always gets a live looper.
            workerThread = new HandlerThread("yiGlobalThreadHandler");
            workerThread.start();
            workerLooper = workerThread.getLooper();
            workerHandler = new Handler(workerLooper) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    if (workerQueue != null && workerQueue.size() > 0) {
                        MessageCallback callback = workerQueue.remove(0);
                        if (callback != null) {
                            callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                        }
                    }
                }
            };
        }
        return workerHandler;
    }

    public static synchronized void postToWorker(MessageCallback callback, int msg) {
        if (workerQueue == null) {
            workerQueue = new Vector<>();
        }
        workerQueue.add(callback);
        getWorkerHandler().sendEmptyMessage(msg);
    }

    public static synchronized void postToWorker(MessageCallback callback, int msg, Object obj) {
        if (workerQueue == null) {
            workerQueue = new Vector<>();
        }
        workerQueue.add(callback);
        Message.obtain(getWorkerHandler(), msg, obj).sendToTarget();
    }

    /**
     * Quits the shared worker looper when any instance is finalized. Errors, including a null
     * looper when the worker was never used, are swallowed.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
            workerLooper.quit();
        } catch (Throwable e) {
        }
    }
}

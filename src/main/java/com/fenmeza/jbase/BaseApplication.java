/*
 * Base application that records open activities in push order, builds the app-wide request queue
 * on a main-thread handler, and forwards crashes to the handler it replaced. onCreate must run
 * before the other members are useful: it sets the static instance, handler and queue and creates
 * the stack, which the activity methods treat as absent while null. Subclasses supply the host
 * whitelist and may override the cache size.
 */
package com.fenmeza.jbase;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.fenmeza.jbase.network.RequestQueue;

import java.util.Set;
import java.util.Stack;

/**
 * Keeps a stack of open activities and a shared request queue, and installs itself as the default
 * handler for uncaught exceptions, in front of the one it replaces.
 */
public abstract class BaseApplication extends Application implements Thread.UncaughtExceptionHandler {

    private Stack<Activity> activityStack;

    public static BaseApplication instance;

    public static Handler mainHandler;

    protected static RequestQueue requestQueue;

    private Thread.UncaughtExceptionHandler defaultHandler;

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Does nothing before onCreate creates the stack or after exitApp drops it.
     */
    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            return;
        }
        activityStack.push(activity);
    }

    /**
     * 20 * 1024 * 1024 = 20,971,520; read only once, when onCreate passes it to
     * RequestQueue.create.
     */
    protected int getCacheSize(){
        return 20 * 1024 * 1024;
    }

    public void finishActivity(Activity activity) {
        if (activityStack == null) {
            return;
        }
        activity.finish();
        activityStack.remove(activity);
    }

    protected abstract Set<String> getHostWhitelist();

    /**
     * Gives the most recently pushed activity still on the stack, or null when it is empty or
     * gone.
     */
    public Activity getTopActivity() {
        if (activityStack == null || activityStack.isEmpty()) {
            return null;
        }
        return activityStack.peek();
    }

    public void finishAllActivities() {
        for (Activity activity : activityStack) {
            activity.finish();
        }
        activityStack.clear();
    }

    public void exitApp() {
        finishAllActivities();
        // Nulled so push, finish and top lookups made while the process is being killed return
        // early.
        activityStack = null;

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        this.activityStack = new Stack<>();

        // onCreate runs on the main thread, so this handler posts to the main looper; the queue
        // below needs it.
        mainHandler = new Handler();

        requestQueue = RequestQueue.create(this, mainHandler, getCacheSize(), getHostWhitelist());

        // get uncaughtException
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first so uncaughtException can forward to it.
        Thread.setDefaultUncaughtExceptionHandler(this);

        isDebugEnabled();

    }

    private boolean isDebugEnabled() {
        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Logs the throwable, then hands it to the platform's handler, which ends the app.
        Logger.error(ex, " => uncaughtException: ");
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex);
        }
    }
}

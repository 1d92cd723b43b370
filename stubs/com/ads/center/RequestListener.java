/*
 * Stand-in for the outside ad SDK (see AdCenter): the listener that AdCenter.init reports to.
 */
package com.ads.center;

public interface RequestListener {
    /** Init is done; status 1 means the SDK is ready. */
    void onFinish(int status, String desc);

    /** An activity of the app was created. */
    void onScreenCreated(Object activity);

    /** An activity of the app was started. */
    void onScreenStart(Object activity);

    void onUpdate(boolean isUpdateVersion);
}

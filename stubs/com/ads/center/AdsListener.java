/*
 * Stand-in for the outside ad SDK (see AdCenter): the listener of full-screen ads, keyed by the
 * placement name ("param") the app passes.
 */
package com.ads.center;

public interface AdsListener {
    void onDismissed(String param);

    void onError(String param, String desc);

    void onLoaded(String param);

    void onStartLoad(String param);

    void onAdOpened(String param);
}

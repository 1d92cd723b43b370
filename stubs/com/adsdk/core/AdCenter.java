/*
 * Stand-in for the outside overlay ad SDK (com.adsdk), which can't be had here: its shared state.
 * The app only counts drawn close buttons in it.
 */
package com.adsdk.core;

public final class AdCenter {
    public static int counter;

    private AdCenter() {
    }
}

package com.fenmeza.jbase.util;

import android.provider.Settings;

/**
 * Identifies this device to the app's server.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device's ANDROID_ID, stable for this app and user.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(ViewUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

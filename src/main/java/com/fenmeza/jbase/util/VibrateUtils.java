/*
 * Buzzes the device for the given milliseconds through the vibrator system service, and does
 * nothing when there is no service or no vibrator hardware.
 */
package com.fenmeza.jbase.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * A short buzz as feedback.
 */
public final class VibrateUtils {

    private VibrateUtils() {
    }

    public static void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) SystemServiceUtils.getService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }
}

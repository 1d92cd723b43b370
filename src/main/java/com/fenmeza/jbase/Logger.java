package com.fenmeza.jbase;

import android.util.Log;

/**
 * Writes the project's log lines under one tag. A message with arguments is a
 * {@link String#format} pattern.
 */
public final class Logger {

    private static final String TAG = "jbase";

    private Logger() {
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void log(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void error(Throwable error, String message, Object... args) {
        Log.e(TAG, format(message, args), error);
    }
}

package com.fenmeza.jbase.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenmeza.jbase.BaseApplication;

/**
 * The app's one preference store: the default SharedPreferences of the application. A value is
 * read in the type of its default; a number stored in another number type is converted, and a
 * value of an unrelated type reads as the default.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        Object value = prefs().getAll().get(key);
        if (value == null || defValue == null) {
            return value == null ? defValue : (T) value;
        }
        if (defValue.getClass().isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (defValue instanceof Integer) {
                return (T) Integer.valueOf(number.intValue());
            } else if (defValue instanceof Long) {
                return (T) Long.valueOf(number.longValue());
            } else if (defValue instanceof Float) {
                return (T) Float.valueOf(number.floatValue());
            }
        }
        return defValue;
    }

    /**
     * Stores a Boolean, Integer, Long, Float or String in its own type, a Double as a Float, any
     * other object as its text; null removes the key.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}

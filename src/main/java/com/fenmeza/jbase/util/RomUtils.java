package com.fenmeza.jbase.util;

import android.os.Build;

import java.util.Locale;

/**
 * Which vendor's system the device runs, for vendor-specific settings screens and steps.
 */
public final class RomUtils {

    private RomUtils() {
    }

    private static boolean madeBy(String... names) {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        for (String name : names) {
            if (maker.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOppo() {
        return madeBy("oppo");
    }

    public static boolean isHuawei() {
        return madeBy("huawei", "honor");
    }

    public static boolean isSamsung() {
        return madeBy("samsung");
    }

    public static boolean isXiaomi() {
        return madeBy("xiaomi", "redmi");
    }

    public static boolean isMeizu() {
        return madeBy("meizu");
    }

    public static boolean is360() {
        return madeBy("360", "qiku");
    }

    /**
     * From Android 6 every system asks for the overlay permission; before it only the vendor
     * systems that add their own switch for it.
     */
    public static boolean needsFloatPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || isXiaomi() || isMeizu() || isHuawei() || is360() || isOppo();
    }
}

/*
 * Reads this app's package name and version from the package manager of the context ViewUtils
 * provides, and checks whether other packages are installed.
 */
package com.fenmeza.jbase.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about this app and the installed packages.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getPackageName() {
        return ViewUtils.getContext().getPackageName();
    }

    /**
     * Names this app to its server: its package name.
     */
    public static String getAppKey() {
        return getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return ViewUtils.getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so a miss is rethrown unchecked
            // instead of being returned.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Only the exception tells a missing package apart, so success means installed.
            ViewUtils.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

package com.welnedor.adlib.source;

import android.content.Context;

import com.fenmeza.jbase.util.AppUtils;

/**
 * Loadable only when the package com.facebook.katana is installed. The check runs once per process
 * and its result is shared by all subclasses.
 */
public abstract class AppInstalledSource extends BaseSource {
    // true until the installation check has run once
    public volatile static boolean installChecked = true;
    public static boolean installed;

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean canLoad(Context context) {
        return checkInstalled(context);
    }

    /**
     * Double-checked locking. installChecked is volatile, so a thread that sees false also sees
     * the installed value written before it.
     */
    protected boolean checkInstalled(Context context) {
        if (installChecked) {
            synchronized (AppInstalledSource.class) {
                if (installChecked) {
                    installed = AppUtils.isAppInstalled("com.facebook.katana");
                    installChecked = false;
                }
            }
        }
        return installed;
    }
}

package com.welnedor.adlib.source;

import android.content.Context;

import com.fenmeza.jbase.util.AppUtils;

/**
 * Loadable only when the package com.facebook.katana is installed. The check runs once per process
 * and its result is shared by all subclasses.
 */
public abstract class AppInstalledSource extends BaseSource {
    // true until the installation check has run once
    public volatile static boolean installCheckPending = true;
    public static boolean installed;

    @Override
    public void init(Context context) {

    }

    @Override
    public boolean canLoad(Context context) {
        return checkInstalled(context);
    }

    /**
     * Double-checked locking. installCheckPending is volatile, so a thread that sees false also sees
     * the installed value written before it.
     */
    protected boolean checkInstalled(Context context) {
        if (installCheckPending) {
            synchronized (AppInstalledSource.class) {
                if (installCheckPending) {
                    installed = AppUtils.isAppInstalled("com.facebook.katana");
                    installCheckPending = false;
                }
            }
        }
        return installed;
    }
}

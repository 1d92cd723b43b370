package com.pelvalix.recorder;

import android.content.Context;

/**
 * Looks up the app's resources by name, for code that names them as strings. Returns 0 when
 * there is no resource of that name.
 */
public class ToolsAll {

    public static int getIdLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int findViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}

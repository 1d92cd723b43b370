package com.fenmeza.jbase.util;

/**
 * System services through the application context.
 */
public final class SystemServiceUtils {

    private SystemServiceUtils() {
    }

    /**
     * The service of that name (a Context.*_SERVICE value), e.g. "window".
     */
    public static Object getService(String name) {
        return ViewUtils.getContext().getSystemService(name);
    }
}

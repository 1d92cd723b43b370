package com.pelvalix.recorder.more_app;

/**
 * One entry of the remote "more apps" list: {"name": ..., "package": ...}.
 */
public class MoreApp {
    private final String name;
    private final String packageName;

    public MoreApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}

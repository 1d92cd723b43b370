/*
 * Carries the version check's result from VersionRequest: an error flag, the latest and minimum
 * version codes and a description, all fixed at construction.
 */
package com.pelvalix.recorder.videorecorder.screenshot.api.model;

/**
 * The server's answer to the version check.
 */
public class UpgradeInfo {

    /**
     * True when the answer's status_code was not 1, including when it was missing.
     */
    private boolean error;
    private int versionCode;
    private int minVersionCode;
    private String description;

    public UpgradeInfo(boolean error, int versionCode, int minVersionCode, String description) {
        this.error = error;
        this.versionCode = versionCode;
        this.minVersionCode = minVersionCode;
        this.description = description;
    }

    public boolean hasError() {
        return error;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public String getDescription() {
        return description;
    }
}

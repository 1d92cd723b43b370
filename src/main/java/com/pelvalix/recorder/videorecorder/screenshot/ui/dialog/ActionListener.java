package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

/**
 * What a dialog reports back. Each method does nothing unless overridden.
 */
public abstract class ActionListener<T> {

    /** The dialog's main action was taken, with its result. */
    public void onResult(T result) {
    }

    public void onCancel() {
    }

    public void onSecondaryAction() {
    }
}

package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

/**
 * The same callbacks as {@link ActionListener}, under the name most callers use.
 */
public abstract class ActionCallback<T> extends ActionListener<T> {
}

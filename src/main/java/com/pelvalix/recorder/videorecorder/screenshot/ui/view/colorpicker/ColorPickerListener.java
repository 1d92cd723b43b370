package com.pelvalix.recorder.videorecorder.screenshot.ui.view.colorpicker;

/**
 * Receives the colours from ColorPickerDialog's OK button, or notice of its Cancel button. Neither
 * method runs on other dismissals.
 */
public interface ColorPickerListener {

	/**
	 * Called when the user confirms the dialog.
	 * @param dialog the dialog that called this method.
	 * @param textColor the selected text color, in ARGB format.
	 * @param backgroundColor the selected background color, in ARGB format.
     */
	void onConfirm(ColorPickerDialog dialog, int textColor, int backgroundColor);

	/**
	 * Called when the user cancels the dialog.
	 * @param dialog the dialog that called this method.
	 */
	void onCancel(ColorPickerDialog dialog);

}

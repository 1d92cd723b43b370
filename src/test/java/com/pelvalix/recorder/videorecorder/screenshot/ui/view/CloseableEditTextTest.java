/*
 * Checks that a CloseableEditText built in code, with no layout attributes and so no clear icon,
 * still accepts and returns text.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloseableEditTextTest {

    @Test
    public void madeInCodeWithoutAClearIconItTakesText() {
        CloseableEditText edit = new CloseableEditText(Robolectric.setupActivity(Activity.class));
        edit.setText("Holiday");
        assertEquals("Holiday", edit.getText().toString());
    }
}

/*
 * Checks that a ToggleView built in code, with no drawables, can be measured, laid out into 40 by
 * 20, drawn into a bitmap of the same size and switched on without failing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToggleViewTest {

    @Test
    public void madeInCodeWithoutDrawablesItLaysOutDrawsAndSwitches() {
        ToggleView toggle = new ToggleView(Robolectric.setupActivity(Activity.class));
        toggle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        toggle.layout(0, 0, 40, 20);
        toggle.draw(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        toggle.setChecked(true);
        assertTrue(toggle.isChecked());
    }
}

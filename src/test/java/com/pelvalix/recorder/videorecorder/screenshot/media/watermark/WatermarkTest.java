/*
 * Checks the two watermark kinds built from their stored string form. Unparseable or empty input
 * falls back to the defaults, and TextWatermark.getVisibleLength cuts text to what fits the
 * display width, padding included. Native graphics mode lets Paint.measureText return real glyph
 * widths.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.graphics.Paint;

import com.fenmeza.jbase.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {

    @Test
    public void unreadableStoredFormGivesTheDefaults() {
        // Broken JSON gives the defaults: disabled, empty text, progress 25, and a 16dp right
        // margin.
        TextWatermark text = new TextWatermark("{not json");
        assertFalse(text.isEnabled());
        assertEquals("", text.getText());
        assertEquals(25, text.getProgress());
        assertEquals(ViewUtils.dp2px(16), text.getRightMargin());
        // An empty stored form gives picture type 0 and a 64dp bottom margin.
        PictureWatermark picture = new PictureWatermark("");
        assertEquals(0, picture.getType());
        assertEquals(ViewUtils.dp2px(64), picture.getBottomMargin());
    }

    @Test
    public void longTextIsCutToWhatFitsTheScreen() {
        // A null stored form is accepted as well.
        TextWatermark text = new TextWatermark(null);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            longText.append('W');
        }
        // 500 wide 'W' characters are far wider than the screen, so only a prefix may remain.
        int visible = text.getVisibleLength(longText.toString());
        assertTrue(visible > 0 && visible < 500);
        Paint paint = new Paint();
        paint.setTextSize(text.getTextSize());
        // The kept prefix plus padding on both sides must fit within widthPixels.
        float width = paint.measureText(longText, 0, visible) + 2 * text.getHorizontalPadding();
        assertTrue(width <= ViewUtils.getDisplayMetrics().widthPixels);
        // Text that already fits is kept whole: both characters of "Hi".
        assertEquals(2, text.getVisibleLength("Hi"));
    }
}

/*
 * Checks that the overlay's remove listener takes an attached view out of the window manager and
 * marks the helper as dismissed, and that showing the popup then throws an
 * ExceptionInInitializerError.
 */
package com.milelia.screenshot;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adsdk.model.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdOverlayHelperTest {

    @Test
    public void closeRemovesTheOverlayWindowAndThePopupFailsAtItsHiddenTables() {
        Context app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        FrameLayout popup = new FrameLayout(app);
        // Default window layout parameters are enough here; idling the main looper lets the attach
        // finish before the check.
        wm.addView(popup, new WindowManager.LayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isAttachedToWindow());

        // The click handler is called directly with the popup as the clicked view, and the looper
        // is idled again so that the removal takes effect.
        new OverlayRemoveClickListener(popup, wm, app).onClick(popup);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isAttachedToWindow());
        assertTrue(AdOverlayHelper.dismissed);

        // The popup's views decode tables that are blank in the given sources: they fail as written.
        try {
            AdOverlayHelper.showPopup(app, new AdItem());
            fail();
        } catch (ExceptionInInitializerError expected) {
        }
    }
}

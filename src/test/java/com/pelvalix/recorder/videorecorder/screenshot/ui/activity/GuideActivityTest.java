/*
 * Drives the guide screen end to end: AboutActivity acts as a caller that starts the guide for a
 * result, and the intent it recorded is replayed to build the guide, so whatever start put in it
 * reaches the screen. The test then checks the page list, the row of dots, and that the start
 * button appears only on the last page and finishes the guide when pressed.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showsTheNamedPagesWithDotsAndTheStartButtonOnTheLast() {
        Activity caller = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Request code 7 must come back as the recorded request code; the other arguments, 0 and
        // 3, are passed as they stand, and the adapter below then reports two pages with view type
        // 3 at position 1.
        GuideActivity.start(caller, 7, 0, 3);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started.intent).setup().get();

        RecyclerView pages = guide.findViewById(R.id.recyclerView);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(3, pages.getAdapter().getItemViewType(1));
        LinearLayout dots = guide.findViewById(R.id.ll_bottom);
        assertEquals(2, dots.getChildCount());
        // The first dot must carry the selected shape, which is read back from the resource id the
        // drawable was created from.
        assertEquals(R.drawable.shape_guide_point_ed, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        View start = guide.findViewById(R.id.btn_start);
        assertEquals(View.GONE, start.getVisibility());

        pages.smoothScrollToPosition(1);
        // Smooth scrolling runs on main-looper time, so the clock advances in 50 ms steps for at
        // most 50 rounds (2.5 s) and stops as soon as the button is visible.
        for (int i = 0; i < 50 && start.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(guide.isFinishing());
    }
}

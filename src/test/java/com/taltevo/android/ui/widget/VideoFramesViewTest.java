/*
 * Checks how VideoFramesView places, finds and records time sections on a 10-second test video.
 * fitTime adds a section and returns where it landed, and updateProgress reports to the
 * section-change listener the index of the section holding the current time.
 */
package com.taltevo.android.ui.widget;

import android.app.Activity;
import android.os.Looper;

import com.taltevo.android.audio.TestSounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFramesViewTest {

    private VideoFramesView framesOf10Seconds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFramesView view = new VideoFramesView(activity, null);
        activity.setContentView(view);
        view.setPath(TestSounds.video("/tmp/frames_test.mp4", 10000, null));
        return view;
    }

    @Test
    public void aSectionIsMovedPastTheOneItFallsInAndCutAtTheNextOrTheEnd() throws Exception {
        VideoFramesView view = framesOf10Seconds();
        assertEquals(0, view.fitTime(0, 2000));
        // 1000 falls in the section [0, 2000), so it is moved to 2000; 9000 for 2000 ms is cut at
        // the end, 10000; 5000 for 5000 ms is cut at the next section, 9000.
        assertEquals(2000, view.fitTime(1000, 2000));
        assertEquals(9000, view.fitTime(9000, 2000));
        assertEquals(5000, view.fitTime(5000, 5000));

        final long[] heard = new long[3];
        view.setOnSectionChangeListener((force, time, index) -> {
            heard[0] = force ? 1 : 0;
            heard[1] = time;
            heard[2] = index;
        });
        // Sections now start at 0, 2000, 5000 and 9000, so 8999 lies in index 2 and 9999 in index
        // 3; 4500, past the second section's end at 4000, lies in none and gives -1.
        view.updateProgress(8999, false);
        assertEquals(8999, heard[1]);
        assertEquals(2, heard[2]);
        view.updateProgress(9999, false);
        assertEquals(3, heard[2]);
        view.updateProgress(4500, false);
        assertEquals(-1, heard[2]);
        // Removing index 0 leaves the section at 2000 first.
        view.removeSection(0);
        assertEquals(2000, view.getSectionTime(0));
    }

    @Test
    public void aRecordedSectionGrowsWithTheTimeUpToTheNextSection() throws Exception {
        VideoFramesView view = framesOf10Seconds();
        view.fitTime(1000, 500);
        final long[] growth = {0, 0};
        view.setOnIndicatorChangeListener(new VideoFramesView.OnIndicatorChangeListener() {
            @Override
            public void onProgressUpdate(double time, long section) {
                growth[0] = section;
            }

            @Override
            public void onIdle() {
                growth[1] = 1;
            }
        });
        view.updateProgress(600, false);
        // Recording from 600 ms grows the section with looper time, 300 ms after 300 ms. Another
        // 500 ms would pass 1000, so it stops at the section placed there, and being earlier it
        // becomes index 0.
        view.startSection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(300, view.getCurTime() - 600);
        assertEquals(300, growth[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.stopSection();

        assertEquals(1000, view.getCurTime());
        assertEquals(600, view.getLastSectionStartTime());
        assertEquals(600, view.getSectionTime(0));
        assertEquals(1, growth[1]);
    }
}

/*
 * Checks HoSimpleLocalVideoView's delayed start, its sizing and its switch to a new path, on a
 * plain activity. After setData the view must not play at once; 600 ms of looper time later it
 * plays the given path and hides its thumbnail.
 */
package com.taltevo.android.ui.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HoSimpleLocalVideoViewTest {

    @Test
    public void aLocalVideoStartsHalfASecondAfterItIsSetKeepsItsShapeAndGivesWayToTheNextPath() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HoSimpleLocalVideoView player = new HoSimpleLocalVideoView(activity);
        activity.setContentView(player);
        player.setData("file:///sdcard/clip.mp4", "/sdcard/clip.fram", 0, 640, 360);
        assertFalse(player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        HoVideoVew video = player.findViewById(R.id.vv);
        assertTrue(player.isPlaying());
        assertEquals("file:///sdcard/clip.mp4", shadowOf(video).getVideoPath());
        assertEquals(View.GONE, player.findViewById(R.id.thumb).getVisibility());

        // Measured in an exact 640 by 640 box, the inner video view takes a height of 360, keeping
        // the 640 by 360 shape passed to setData.
        video.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        assertEquals(360, video.getMeasuredHeight());

        player.pause();
        assertFalse(player.isPlaying());

        // A path set while paused takes over once play is called.
        player.setVideoPathAndPause("file:///sdcard/next.mp4");
        player.play();
        assertEquals("file:///sdcard/next.mp4", shadowOf(video).getVideoPath());
    }
}

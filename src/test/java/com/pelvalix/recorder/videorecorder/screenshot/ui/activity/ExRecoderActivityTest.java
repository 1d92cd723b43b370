/*
 * Tests that the dont_want_see_ad button of ExRecoderActivity turns fixed input files into a new
 * MP4 in the video folder. The test writes test.mp4, test.sps, test.pps and test.adts into the
 * video folder's parent, clicks, and polls until the folder gains an entry. It then checks that
 * test.h264 and test.aac were written beside the inputs and reads the new MP4's duration with
 * MediaMetadataRetriever.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExRecoderActivityTest {

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so values up to 0xff and the chars each
     * go out as one byte.
     */
    private static void write(File file, int... bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int b : bytes) {
                out.write(b);
            }
        }
    }

    /** The test files sit two folders above the videos: test.mp4 and its stream parameters. */
    @Test
    public void theButtonMuxesTheTestFiles() throws Exception {
        File videos = new File(ScreenshotApp.getVideoDir());
        File root = videos.getParentFile();
        write(new File(root, "test.mp4"), 0, 0, 0, 0, 'm', 'd', 'a', 't', 0, 0, 0, 6, 0x65, 0x88, 0x84, 0xff, 0xff, 0xc0,
                0x21, 0x21, 0x21, 0x21, 0, 0, 0, 6, 0x41, 0x9a, 0x31, 0xff, 0xff, 0x80);
        write(new File(root, "test.sps"), 0x67, 0x42, 0xc0, 0x0a, 0xda, 0x10, 0x99);
        write(new File(root, "test.pps"), 0x68, 0xce, 0x38, 0x80);
        write(new File(root, "test.adts"), 0x12, 0x08);
        // The names present before the click let the new file be told apart from older videos.
        String[] before = videos.list();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExRecoderActivity.class).putExtra("path", "x");
        ExRecoderActivity activity = Robolectric.buildActivity(ExRecoderActivity.class, intent).setup().get();
        activity.findViewById(R.id.dont_want_see_ad).performClick();
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper on each pass, until the
        // folder's entry count changes.
        for (int i = 0; i < 100 && videos.list().length == before.length; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(new File(root, "test.h264").length() > 0 && new File(root, "test.aac").length() > 0);
        File made = null;
        for (File file : videos.listFiles()) {
            // Keeps the last .mp4 whose name was not in the folder before the click.
            made = file.getName().endsWith(".mp4") && !java.util.Arrays.asList(before).contains(file.getName()) ? file : made;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(made.getPath());
        // METADATA_KEY_DURATION comes back as a string in milliseconds.
        assertEquals("39500", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}

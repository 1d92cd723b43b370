/*
 * Tests the screen shown for recording trouble: it preselects the stored record mode, and choosing
 * another mode saves it and restarts recording through the permission screen. The FAQ and feedback
 * controls open their pages, and the FAQ control also finishes the screen.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;

import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTroubleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingAModeStoresItAndRestartsTheRecordFlow() {
        // Stored mode 2 shows as the basic button, and opening the screen alone starts nothing.
        PrefUtils.put("record_mode", 2);
        RecordTroubleActivity trouble = Robolectric.buildActivity(RecordTroubleActivity.class).setup().get();
        RadioGroup modes = trouble.findViewById(R.id.record_mode);
        assertEquals(R.id.record_mode_basic, modes.getCheckedRadioButtonId());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advanced stores mode 1, starts PermissionRequestActivity with ACTION_RECORD and request
        // code 2, and finishes the screen.
        trouble.findViewById(R.id.record_mode_advanced).performClick();
        assertEquals(1, (int) PrefUtils.get("record_mode", 0));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(CoreService.ACTION_RECORD, restart.getAction());
        assertEquals(2, restart.getIntExtra(CoreService.EXTRA_REQUEST_CODE, 0));
        assertTrue(trouble.isFinishing());
    }

    @Test
    public void faqAndFeedbackLinksOpen() {
        RecordTroubleActivity trouble = Robolectric.buildActivity(RecordTroubleActivity.class).setup().get();
        trouble.findViewById(R.id.view_faq).performClick();
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("https://help.app.example/recorder_help/index.html?lang=en", faq.getStringExtra("url"));
        assertTrue(trouble.isFinishing());

        // A new instance is built because the first one has finished.
        trouble = Robolectric.buildActivity(RecordTroubleActivity.class).setup().get();
        trouble.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the upgrade-to-pro dialog against a local API server supplied by ServerRule, whose lastSms
 * gives the last code sent to a phone and whose proPhones marks phones as paid. Before each test
 * the device's ANDROID_ID is fixed and the activity opened. register() enters a code, taps upgrade
 * and waits for a toast or for the activity to finish. One test runs the code countdown, a
 * rejected code, then a good one that stores the order prefs without unlocking pro. The other puts
 * the phone in proPhones, so the good code unlocks pro and turns ads off.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VerifyCodeButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.ServerRule;

import static apiserver.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeProDialogActivityTest {

    @Rule
    public ServerRule api = new ServerRule();

    private UpgradeProDialogActivity activity;

    @Before
    public void open() {
        // A fixed ANDROID_ID gives the activity the same device id on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(UpgradeProDialogActivity.class).setup().get();
    }

    // The phone pattern is blank, so only the empty number passes.
    private void register(String code) throws InterruptedException {
        // Clears the last toast so the wait below only ends on a toast from this tap.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.retrieve_verify_code)).setText(code);
        activity.findViewById(R.id.upgrade_pro_btn).performClick();
        // The wait ends on either outcome: an error toast or the dialog closing.
        await(() -> ShadowToast.getTextOfLatestToast() != null || activity.isFinishing());
    }

    @Test
    public void codeCountsDownAndRegistrationPlacesAnOrderOrTellsTheServersError() throws Exception {
        VerifyCodeButton fetch = activity.findViewById(R.id.retrieve_verify_code_fetch);
        fetch.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.verify_code_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(fetch.isCounting() && !fetch.isEnabled());
        // Sixty-two seconds of looper time runs the countdown out, so the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertTrue(!fetch.isCounting() && fetch.isEnabled());
        assertEquals(activity.getString(R.string.fetch_again), ((TextView) fetch).getText().toString());

        // Picks a code sure to differ from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        register("000000".equals(api.server.lastSms("")) ? "111111" : "000000");
        // The server's error text is shown as it came.
        assertEquals("wrong verify code", ShadowToast.getTextOfLatestToast());
        // After a failed try the upgrade button can be tapped again.
        assertTrue(activity.findViewById(R.id.upgrade_pro_btn).isClickable());

        // The code the server last sent to the empty number.
        register(api.server.lastSms(""));
        assertTrue(activity.isFinishing());
        assertFalse(PrefUtils.get("pro_trans_id", "").isEmpty());
        assertFalse(PrefUtils.get("pro_token", "").isEmpty());
        assertEquals("u1", PrefUtils.get("pro_uid", ""));
        // The stored expiry must lie in the future.
        assertTrue(PrefUtils.get("trans_id_valid_time", 0L) > System.currentTimeMillis());
        // An order is placed, but a phone not in proPhones does not get pro.
        assertFalse(PrefUtils.get("is_pro", false));
    }

    @Test
    public void registrationOfAProPhoneUnlocksPro() throws Exception {
        // Marks the empty number, the only one the blank pattern passes, as already paid.
        api.server.proPhones.add("");
        activity.findViewById(R.id.retrieve_verify_code_fetch).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        register(api.server.lastSms(""));
        assertEquals(activity.getString(R.string.had_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefUtils.get("is_pro", false));
        // Pro also turns off the show_ad pref.
        assertFalse(PrefUtils.get("show_ad", true));
        assertFalse(PrefUtils.get("pro_token", "").isEmpty());
        assertTrue(activity.isFinishing());
    }
}

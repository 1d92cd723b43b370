/*
 * Checks the rate prompt shown with a result: rate and later each store preferences, open the
 * result page for the same path and finish, and rate also opens the store page. click builds the
 * prompt for a screenshot, presses one button and drains every started intent into a list, so
 * index 0 is the result page and index 1 the store page. The last test covers the static start
 * used from outside an activity.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogActivityTest {
    private RateDialogActivity activity;

    @Test
    public void rateRemembersTheClickAndOpensTheStorePageAndTheResult() {
        long now = System.currentTimeMillis();
        // now is taken before the click, so the stored times must be at least fourteen days past
        // it (rate_time_last) and ten seconds past it (rate_timestamp).
        List<Intent> sent = click(R.id.dialog_rate);

        assertTrue(PrefUtils.get("rate_clicked", false));
        assertTrue(PrefUtils.get("rated", false));
        assertTrue(PrefUtils.get("rate_time_last", 0L) >= now + 14 * 86400000L);
        assertTrue(PrefUtils.get("rate_timestamp", 0L) >= now + 10000L);
        // The click also counts one showing of the result dialog.
        assertEquals(1, (int) PrefUtils.get("result_dialog_show_count", 0));
        assertEquals(2, sent.size());
        assertResultPage(sent.get(0));
        assertEquals(Intent.ACTION_VIEW, sent.get(1).getAction());
        // No store app is installed in this test, so the page is the web address.
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), sent.get(1).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRemembersNotRatedAndOpensOnlyTheResult() {
        // A stale rated=true is stored first, to show that later resets it to false.
        PrefUtils.put("rated", true);
        List<Intent> sent = click(R.id.dialog_later);

        assertFalse(PrefUtils.get("rated", true));
        assertFalse(PrefUtils.get("rate_clicked", false));
        assertEquals(1, sent.size());
        assertResultPage(sent.get(0));
        assertTrue(activity.isFinishing());
    }

    /** A second rate keeps the first postponement; with the store app there, the page opens in it. */
    @Test
    public void aLaterRateKeepsThePostponementAndUsesTheStoreApp() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        PrefUtils.put("rate_clicked", true);
        // rate_clicked=true marks an earlier rate, and its rate_time_last of 5 must survive the
        // second click.
        PrefUtils.put("rate_time_last", 5L);
        Intent page = click(R.id.dialog_rate).get(1);

        assertEquals(5L, (long) PrefUtils.get("rate_time_last", 0L));
        assertEquals("com.android.vending", page.getPackage());
        assertEquals("market://details?id=" + activity.getPackageName(), page.getDataString());
    }

    /** Started for a new task (from a service): through an immutable pending intent, as newer targets demand. */
    @Test
    public void startForANewTaskSendsAnImmutablePendingIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The recorded intent is then looked up as a pending intent: FLAG_NO_CREATE returns null
        // unless a matching one already exists, so a non-null result proves start created one.
        RateDialogActivity.start(app, "/sdcard/Shot_1.png", false, true);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("/sdcard/Shot_1.png", prompt.getStringExtra("path"));
        assertNotNull(PendingIntent.getActivity(app, 0, prompt, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Opens the prompt for a screenshot, taps a button, returns the intents sent in order. */
    private List<Intent> click(int id) {
        activity = Robolectric.buildActivity(RateDialogActivity.class, new Intent()
                .putExtra("path", "/sdcard/Shot_1.png").putExtra("isVideo", false)).setup().get();
        activity.findViewById(id).performClick();
        List<Intent> sent = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends at null;
        // inserting at index 0 reverses the order it hands them out, which gives the order the
        // tests index into.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            sent.add(0, next);
        }
        return sent;
    }

    /**
     * The result page gets the same path and isVideo false; the extra is read with default true,
     * so a missing extra fails.
     */
    private static void assertResultPage(Intent intent) {
        assertEquals(MediaResultV2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/sdcard/Shot_1.png", intent.getStringExtra("path"));
        assertFalse(intent.getBooleanExtra("isVideo", true));
    }
}

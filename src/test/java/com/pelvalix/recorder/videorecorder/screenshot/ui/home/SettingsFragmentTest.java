package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ServerRule;

import static apiserver.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public ServerRule api = new ServerRule();

    private HomeActivity home;

    @Before
    public void openHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private Dialog checkVersion() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.settings_version).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null || (ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_content) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOpensTheUpgradeDialogForcedBelowTheMinimum() throws Exception {
        api.data("version_code=2", "min_version_code=1", "description=Faster");
        Dialog dialog = checkVersion();
        assertEquals("Faster", ((TextView) dialog.findViewById(R.id.upgrade_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_not_now).getVisibility());
        dialog.findViewById(R.id.upgrade_now).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(!dialog.isShowing() && !home.isFinishing());

        api.data("version_code=3", "min_version_code=2");
        dialog = checkVersion();
        assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_not_now).getVisibility());
        dialog.findViewById(R.id.upgrade_now).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void sameVersionIsTheLatestAndAServerErrorIsTold() throws Exception {
        api.data("version_code=1");
        checkVersion();
        assertEquals(home.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        api.data("description=no version");
        checkVersion();
        assertEquals(home.getString(R.string.get_version_error), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric checks of the ad flow. In the first test, the "ads.remote_config" system property
 * points at a JSON file. Starting HomeActivity then shows an "Ads Loading..." dialog that closes,
 * makes the file's values readable through ConfigFlurry and AdsUtil, and leaves an "Ad" banner;
 * the editor screen then gets its own dialog and banner. The second test sets the billing flag
 * through AdsUtil.setBilling and expects no native ad, dialog or banner. setUp and tearDown reset
 * the ads switch and the property, because both outlive a single test.
 */
package com.pelvalix.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.EditImageActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

import com.ads.center.AdCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilTest {

    /**
     * Gives each test fresh files, so the config and picture written here never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // A new process starts with the SDK's ads on; this one comes from earlier tests.
        AdCenter.setEnableAds(true);
    }

    @After
    public void tearDown() {
        // Keeps a later test from reading a config path whose file the TemporaryFolder rule has
        // already deleted.
        System.clearProperty("ads.remote_config");
    }

    private HomeActivity startHome() {
        // Both tests start HomeActivity with storage write permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through creation to resumed and visible before it is
        // returned.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Expects the dialog's content to hold one ViewGroup whose second child is the TextView;
     * another layout fails with a cast or null error here.
     */
    private static String loadingText(Dialog dialog) {
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    /**
     * Advances the main looper in 100 ms steps, ten per second; runFor(6) makes 60 steps, and work
     * posted during the span with a delay inside it also runs.
     */
    private static void runFor(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void homeStartShowsLoadingDialogStoresRemoteConfigAndEndsWithBanner() throws Exception {
        File config = folder.newFile("remote.json");
        Files.write(config.toPath(), ("{\"more_app\": [{\"name\": \"Photo\", \"package\": \"com.example.photo\"}],"
                + " \"config_notifi\": {\"hour\": \"9\", \"minute\": \"30\", \"is_show\": \"true\", \"notifi_content\":"
                + " [{\"content_title\": \"T1\", \"content_text\": \"X1\"}, {\"content_title\": \"T2\", \"content_text\": \"X2\"}]},"
                + " \"version_now\": {\"version_name\": \"2.0\", \"isOpen\": true}}").getBytes("UTF-8"));
        // Must be set before startHome, or the home screen starts without this config.
        System.setProperty("ads.remote_config", config.getPath());

        HomeActivity home = startHome();
        runFor(6);
        // The dialog is still the latest one even after it closes, so the isShowing check below
        // proves it was dismissed within the six seconds.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Ads Loading...", loadingText(loading));

        assertFalse(loading.isShowing());
        assertFalse(home.isFinishing());
        // The JSON gives "9" and "30" as strings; they read back as the ints 9 and 30, and the
        // string "true" reads back as true.
        assertEquals(9, ConfigFlurry.getHour(home));
        assertEquals(30, ConfigFlurry.getMinute(home));
        assertTrue(ConfigFlurry.isOpenNotifi(home));
        // The two notifi_content entries give a count of 2, and their titles in order.
        assertEquals(2, ConfigFlurry.getSizeListContentNotifi(home));
        assertArrayEquals(new String[]{"T1", "T2"}, ConfigFlurry.getListContentNotifiTitle(home));
        assertEquals("2.0", ConfigFlurry.getVersionNow(home));
        assertTrue(ConfigFlurry.isOpenDialogUpdate(home));
        assertTrue(AdsUtil.getDataMoreApp(home).contains("com.example.photo"));
        ViewGroup banner = home.findViewById(R.id.ads_banner);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        // A screen of the table gets its own ad: the loading dialog again, closed on "no fill".
        File picture = folder.newFile("shot.png");
        // A 40x30 PNG gives the editor a real image to open through the "imagePath" extra.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class,
                new Intent().putExtra("imagePath", picture.getPath())).setup().get();
        Dialog screenAd = ShadowDialog.getLatestDialog();
        // Proves the editor opened a new loading dialog instead of reusing the home screen's one.
        assertNotSame(loading, screenAd);
        assertEquals("Ads Loading...", loadingText(screenAd));
        // Two seconds are enough for the "no fill" answer to close it.
        runFor(2);
        assertFalse(screenAd.isShowing());
        banner = editor.findViewById(R.id.ads_banner);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void boughtFlagPlacesNoLoadingDialogBannerOrNativeAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        // setNativeAds places its ad into the view with id native_ads, so the bare container takes
        // that id.
        container.setId(R.id.native_ads);
        activity.setContentView(container);
        Action.setNativeAds(activity);
        assertEquals(1, container.getChildCount());

        // Emptied so the count after billing starts from zero.
        container.removeAllViews();
        AdsUtil.setBilling(activity, true);
        Action.setNativeAds(activity);
        assertEquals(0, container.getChildCount());
        HomeActivity home = startHome();
        runFor(6);
        // Null means no dialog at all was shown in this test once billing was set.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.ads_banner)).getChildCount());
    }
}

/*
 * Exercises the home screen: the drawer items, the rate and share entries, a toolbar that follows
 * the pager tab, and red-dot hints that depend on saved preferences. Each test builds a fresh
 * HomeActivity with startHome, which stores it in the home field that tap and the assertions read.
 * tap fires a drawer menu item and takes the latest activity start recorded on the application, so
 * a null result means the item started nothing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;

import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.HomeTabView;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.RedPointDrawerArrowDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;
    private HomeActivity home;

    /**
     * Runs before every test, so the storage permission is granted before any HomeActivity is
     * built.
     */
    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private HomeActivity startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home;
    }

    /**
     * Needs startHome to have run first; the intent it returns is taken off the shadow, so a later
     * tap sees only its own start.
     */
    private Intent tap(int itemId) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        startHome();
        // Help goes through the in-app web screen, with the address in the url extra.
        Intent help = tap(R.id.nav_help);
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://www.google.com", help.getStringExtra("url"));
        assertEquals(FeedbackActivity.class.getName(), tap(R.id.nav_feedback).getComponent().getClassName());
        // With no store app installed, rating falls back to the web store address built from this
        // package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                tap(R.id.nav_5_stars).getDataString());
        assertEquals(AboutActivity.class.getName(), tap(R.id.nav_about_us).getComponent().getClassName());
        assertEquals(AboutAdsActivity.class.getName(), tap(R.id.nav_about_ads).getComponent().getClassName());
        Intent youtube = tap(R.id.nav_youtube);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com", youtube.getDataString());
        // The upgrade item starts no activity.
        assertNull(tap(R.id.nav_upgrade_pro));
    }

    @Test
    public void rateOpensTheStoreAppWhenItIsThere() {
        // Once a package named com.android.vending is installed, the rate item targets that app
        // with a market: link instead of the web address.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        startHome();

        Intent rate = tap(R.id.nav_5_stars);
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    @Test
    public void shareAppSendsTheShareTextToTheChosenApp() {
        // A fake chat app registered for text/plain ACTION_SEND gives the share list exactly one
        // target.
        ResolveInfo chat = new ResolveInfo();
        chat.nonLocalizedLabel = "Chat";
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.ShareActivity";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "org.example.chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        startHome();

        // Share opens a chooser dialog and starts no activity directly.
        assertNull(tap(R.id.nav_share_app));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The share list is filled on the main looper, so it must be idled before its first child
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView targets = dialog.findViewById(R.id.share_list);
        targets.getChildAt(0).performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat.ShareActivity", sent.getComponent().getClassName());
        assertEquals(home.getString(R.string.share_app_out_wall), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Choosing a target also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toolbarFollowsTheTabAndADoubleTapScrollsItToTop() {
        startHome();
        ViewPager pager = home.findViewById(R.id.viewPager);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Tab 1 titles the toolbar with the screenshots string and offers the select action; tab 3
        // titles it with the settings string and drops that action.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_tab_screenshots), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_select));
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_tab_settings), toolbar.getTitle().toString());
        assertNull(toolbar.getMenu().findItem(R.id.action_select));

        ScrollView settings = home.findViewById(R.id.scrollView);
        settings.scrollTo(0, 200);
        assertTrue(settings.getScrollY() > 0);
        // Two clicks in a row count as the double tap that scrolls the shown tab back to the top.
        toolbar.performClick();
        toolbar.performClick();
        // The scroll is animated, so time advances in 20 ms steps while computeScroll pulls each
        // frame, for at most 50 steps.
        for (int i = 0; i < 50 && settings.getScrollY() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settings.computeScroll();
        }
        assertEquals(0, settings.getScrollY());
    }

    /** After a rotation the title's double tap and the menu reach the tabs that the pager shows. */
    @Test
    public void aRecreatedHomeActsOnTheTabsItShows() throws Exception {
        Repositories.reset();
        // recreate() runs the configuration-change path, so the toolbar and pager read below
        // belong to the new instance.
        home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.performClick();
        toolbar.performClick();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Select is sent through the menu item of the recreated toolbar; it has worked if the
        // shared ImageRepository is now in select mode.
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_select));
        assertTrue(ImageRepository.getInstance().isSelectMode());
    }

    @Test
    public void helpShowsItsDotUntilItIsRead() {
        startHome();
        // The help item's action view is the dot; while help is unread the drawer arrow also draws
        // a red point.
        View dot = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_help).getActionView();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon() instanceof RedPointDrawerArrowDrawable);

        tap(R.id.nav_help);
        assertEquals(View.GONE, dot.getVisibility());
        // Opening help stores main_read_help, and a later HomeActivity reads it when built to hide
        // both hints.
        assertTrue(PrefUtils.get("main_read_help", false));

        // A second home built after the flag is stored shows neither the dot nor the red-point
        // arrow.
        startHome();
        dot = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_help).getActionView();
        assertEquals(View.GONE, dot.getVisibility());
        assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon() instanceof RedPointDrawerArrowDrawable);
    }

    @Test
    public void settingsTabHasABadgeUntilTheLockAppGuideIsSeen() {
        // The reported device manufacturer is fixed before startHome so the home screen sees it
        // while building.
        ShadowBuild.setManufacturer("Xiaomi");
        startHome();
        HomeTabView tabs = home.findViewById(R.id.homeTab);
        // Tab 3 is the settings tab; its icon is checked by drawing it.
        Drawable icon = tabs.getTabIconView(3).getDrawable();
        assertTrue(drawsRedPoint(icon));

        // Opening the lock-app entry stores watch_lock_app, and the same icon object then stops
        // drawing its point, so the badge is cleared in place.
        home.findViewById(R.id.rl_lock_app).performClick();
        assertTrue(PrefUtils.get("watch_lock_app", false));
        assertFalse(drawsRedPoint(icon));
    }

    /**
     * Draws the drawable on a bare shadow canvas and reports whether any circle was drawn, which
     * is how the red point is detected.
     */
    private static boolean drawsRedPoint(Drawable drawable) {
        Canvas canvas = new Canvas();
        drawable.draw(canvas);
        return shadowOf(canvas).hasDrawnCircle();
    }
}

/*
 * Hosts the app's four-tab home screen: a ViewPager of list fragments with a tab bar, a toolbar
 * whose title and menu follow the selected tab, and a navigation drawer of help, feedback, rating,
 * sharing and about links. The order of the tabs is fixed by four parallel lists (titles, icons,
 * menus, fragments) that initData builds. These lists are indexed by position and read through
 * currentTab by the pager adapter, selectTab and the menu and click handlers. Static helpers build
 * and send the launch intent. AlarmNotifi schedules or cancels a daily repeating broadcast to
 * AlarmReceiver at a time read from ConfigFlurry. Red-point badges on the drawer arrow and the
 * settings tab depend on preference flags.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.fenmeza.jbase.util.AppUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.AdsUtil;
import com.pelvalix.recorder.ConfigFlurry;
import com.pelvalix.recorder.alarm.AlarmReceiver;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.helper.AnnouncementDialog;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.BaseListFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.EditToolFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.RecordsFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.ScreenshotsFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.SettingsFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.RedPointDrawable;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.RedPointDrawerArrowDrawable;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.HomeTabView;

import java.util.ArrayList;
import java.util.Calendar;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to the live activity in getLayoutResId; getInstance only constructs an object itself
     * while this is still null.
     */
    private static HomeActivity INSTANCE;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private HomeTabView homeTab;
    private NavigationView navigationView;
    private Menu menu;
    private MenuItem navHelpItem;
    private RedPointDrawerArrowDrawable drawerArrow;
    private RedPointDrawable lockDrawable;
    /**
     * 标题
     */
    private ArrayList<Integer> tabTitles;
    /**
     * 图标
     */
    private ArrayList<Integer> tabIcons;
    /**
     * 与标题对应
     */
    private ArrayList<Integer> tabMenus;
    /**
     * 各tab对应的fragment缓存
     */
    private ArrayList<BaseListFragment> fragments;
    /**
     * 当前tab
     */
    private int currentTab;
    /**
     * Time of the last toolbar click in milliseconds, or 0 right after a double click was
     * recognised, so that a third quick click starts a new pair instead of counting again.
     */
    private long lastTitleClickTime;

    /**
     * Preference key that records whether the drawer's help item has been opened; while it is
     * false, the drawer arrow and the help item show an unread marker.
     */
    private final String readHelpKey = "main_read_help";

    /**
     * Scheduling and cancelling both build the pending intent with the same request code 100 and
     * the same receiver, so a cancel matches the alarm set earlier; FLAG_CANCEL_CURRENT replaces
     * any earlier pending intent before a new alarm is set.
     */
    public void AlarmNotifi() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // 用来存储时间
            Calendar calendar = Calendar.getInstance();
            Log.e("NotifyAlarm", "Calender: currentTimeMillis: " + System.currentTimeMillis());
            // 发送通知的时间
            calendar.setTimeInMillis(System.currentTimeMillis());

            // 设置提示的时间
            calendar.set(Calendar.HOUR_OF_DAY, ConfigFlurry.getHour(this));
            // Only hour and minute are overwritten, so seconds and milliseconds keep the values of
            // the current clock.
            calendar.set(Calendar.MINUTE, ConfigFlurry.getMinute(this));

            // Below KitKat nothing is scheduled or cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.e("NotifyAlarm", "Calender: TimeInMillis: " + calendar.getTimeInMillis());

                if (ConfigFlurry.isOpenNotifi(this)) {
                    // 如果当前时间大于最新时间，则开启从明天起算起的任务
                    if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                        // For example, at 20:00 with a configured time of 09:30, today's 09:30 has
                        // already passed, so one day is added and the first alarm fires tomorrow
                        // at 09:30, then every 24 hours.
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
                        Log.e("NotifyAlarm", "Calender: TimeInMillis NextDay: " + calendar.getTimeInMillis());
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                        Log.e("NotifyAlarm", "Start Alarm Next Day");
                    } else {// 否则开启当天的任务
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                        Log.e("NotifyAlarm", "Start Alarm");
                    }
                } else {
                    // This branch runs when ConfigFlurry reports notifications as off, which
                    // removes a previously set daily alarm.
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                        Log.e("NotifyAlarm", "Cancel Alarm");
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while scheduling is only logged, so the activity carries on without an
            // alarm.
            e.printStackTrace();
            System.out.println("NotifyAlarm AlarmNotifiMain: Exception : " + e.getMessage());
        }
    }

    /**
     * Returns INSTANCE, which getLayoutResId points at the created activity; only while it is
     * still null is an object constructed here.
     */
    public static HomeActivity getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HomeActivity();
        }
        return INSTANCE;
    }

    /**
     * NEW_TASK is added only for contexts that are not activities, because those cannot start an
     * activity without it. CLEAR_TOP brings an existing HomeActivity forward and removes the
     * activities above it in the task.
     */
    public static Intent createIntent(Context context, boolean isHomeKeyUp) {
        Intent intent = new Intent(context, HomeActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void start(Context context) {
        HomeActivity.startWithFlag(context, false);
    }

    /**
     * With restart, the intent is sent through a PendingIntent with FLAG_UPDATE_CURRENT, and a
     * cancelled one is ignored; otherwise it is started directly. In both cases a calling Activity
     * is finished, so a caller closes itself by launching home.
     */
    public static void launch(Context context, boolean restart, boolean isHomeKeyUp) {
        Intent intent = HomeActivity.createIntent(context, isHomeKeyUp);
        if (restart) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // nothing
            }
        } else {
            context.startActivity(intent);
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * 选中tab
     */
    private void selectTab(int position) {
        // Negative positions and re-selecting the current tab are ignored. Before
        // onCreateOptionsMenu has stored menu, only currentTab changes, and onCreateOptionsMenu
        // later inflates that tab's menu.
        if (position >= 0 && position != currentTab) {
            if (menu != null) {
                toolbar.setTitle(tabTitles.get(position));
                // The old tab's items are cleared before inflating, so menus from two tabs never
                // stack.
                menu.clear();
                getMenuInflater().inflate(tabMenus.get(position), menu);
            }
            currentTab = position;
        }
    }

    public static void startWithFlag(Context context, boolean isHomeKeyUp) {
        HomeActivity.launch(context, false, isHomeKeyUp);
    }

    @Override
    public void onPermissionsResult(String[] permissions, int[] grantResults) {
        // result turns true only when the storage write permission is denied; an empty permissions
        // array therefore takes the granted path.
        boolean result = false;
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        // On denial the floating menu is restored if the overlay permission is held, and the home
        // screen closes; otherwise the base class's granted handling runs.
        if (result) {
            if (RecorderUtils.hasOverlayPermission()) {
                FloatWindowManager.getInstance().restoreMenu();
            }
            finish();
        } else {
            onPermissionsGranted();
        }
    }

    @Override
    protected String[] requiredPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected int getLayoutResId() {
        // Besides returning the layout, this starts ads, finishes the splash screen, stores
        // INSTANCE and sets up the delayed alarm, so these side effects run whenever the base
        // class asks for the layout.
        AdsUtil.start(this, "");
        SplashActivity.getInstance().finish();
        INSTANCE = this;
        Action.setAlarmNotifiDelay(this);
        return R.layout.activity_home_md;
    }

    @Override
    protected void initViews() {
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);
        homeTab = findViewById(R.id.homeTab);

        setSupportActionBar(toolbar);

        // 双击标题栏时通知当前tab的fragment
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long current = System.currentTimeMillis();
                // Two clicks less than 300 ms apart count as a double click. For example, clicks
                // at 1000 and 1200 ms give 200 < 300 and scroll the current tab's list to the top,
                // while a following click at 1400 ms is compared against 0 and is only stored.
                if (current - lastTitleClickTime < 300) {
                    lastTitleClickTime = 0;
                    fragments.get(currentTab).scrollToTop();
                } else {
                    lastTitleClickTime = current;
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        navigationView = findViewById(R.id.nav_view);
        navHelpItem = navigationView.getMenu().findItem(R.id.nav_help);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().removeItem(R.id.nav_qq);
        // A null tint list keeps the drawer icons' own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        TextView tvVersion = navigationView.getHeaderView(0).findViewById(R.id.tv_version);
        tvVersion.setText(R.string.version);
        // The header reads as the version label, then a space, then the app's version name.
        tvVersion.append(" " + AppUtils.getVersionName());

        // 阅读过后不需要显示动画和“未阅读标识”
        boolean readHelp = PrefUtils.get(readHelpKey, false);
        // When help was already read, the standard arrow is synced. Otherwise a custom arrow with
        // a red point replaces it and is kept in drawerArrow, so onNavigationItemSelected can
        // clear the point later.
        if (readHelp) {
            View actionView = navHelpItem.getActionView();
            if (actionView != null) {
                actionView.setVisibility(View.GONE);
            }
            toggle.syncState();
        } else {
            drawerArrow = new RedPointDrawerArrowDrawable(this);
            drawerArrow.setShowRedPoint(true);
            drawerArrow.setColor(Color.WHITE);
            toggle.setDrawerArrowDrawable(drawerArrow);
        }
    }

    @Override
    protected void initData() {
        Action.setBannerDelay(this);

        new AnnouncementDialog().showAnnouncement(this, new AnnouncementDialog.Callback() {
            @Override
            public void onResult(AnnouncementResponse response) {
            }
        });

        // The four lists are parallel: index 0 is records, 1 screenshots, 2 edit tool and 3
        // settings. Their order must match the fragments list below, because every lookup goes by
        // pager position.
        tabIcons = new ArrayList<>();
        tabIcons.add(R.drawable.home_tab_records);
        tabIcons.add(R.drawable.home_tab_screenshots);
        tabIcons.add(R.drawable.home_tab_edit_tool);
        tabIcons.add(R.drawable.home_tab_settings);

        tabTitles = new ArrayList<>();
        tabTitles.add(R.string.home_tab_records);
        tabTitles.add(R.string.home_tab_screenshots);
        tabTitles.add(R.string.home_tab_edit_tool);
        tabTitles.add(R.string.home_tab_settings);

        tabMenus = new ArrayList<>();
        // Only the screenshots tab has toolbar actions; the other tabs inflate an empty menu.
        tabMenus.add(R.menu.empty);
        tabMenus.add(R.menu.images);
        tabMenus.add(R.menu.empty);
        tabMenus.add(R.menu.empty);

        // currentTab still holds its default 0 here, so the title starts as the records tab.
        toolbar.setTitle(tabTitles.get(currentTab));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(tabTitles.get(currentTab));
        }

        // After a recreation, each fragment is taken from the fragment manager instead of the new
        // instance; see restoredTab.
        fragments = new ArrayList<>();
        fragments.add(restoredTab(0, new RecordsFragment()));
        fragments.add(restoredTab(1, new ScreenshotsFragment()));
        fragments.add(restoredTab(2, new EditToolFragment()));
        SettingsFragment settingsFragment = (SettingsFragment) restoredTab(3, new SettingsFragment());
        fragments.add(settingsFragment);

        // A limit of 4 keeps all four tab fragments alive while the user switches tabs, so their
        // lists are not rebuilt.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new HomePagerAdapter());
        // Page changes from swipes or tab clicks go through selectTab, which updates the title,
        // the menu and currentTab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        homeTab.setupWithViewPager(viewPager);

        // 提示App锁功能
        boolean isWatchLockApp = PrefUtils.get("watch_lock_app", false);
        // The settings tab icon (position 3) gets a red point while the lock-app tip is unseen and
        // the settings fragment offers lock steps. The badge wraps the tab's existing drawable and
        // is looked up after setupWithViewPager; the null checks skip it when no icon view or
        // drawable is found.
        if (!isWatchLockApp && settingsFragment.getLockAppSteps() != null) {
            ImageView imageView = homeTab.getTabIconView(3);
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    lockDrawable = new RedPointDrawable(this, drawable);
                    lockDrawable.setShowRedPoint(true);
                    imageView.setImageDrawable(lockDrawable);
                }
            }

            // This listener only hides the red point; it does not write watch_lock_app.
            settingsFragment.setLockAppListener(new SettingsFragment.LockAppListener() {
                @Override
                public void onLockAppClick() {
                    if (null != lockDrawable) {
                        lockDrawable.setShowRedPoint(false);
                    }
                }
            });
        }
    }

    /**
     * After a recreation the pager shows the tab's fragment that the manager restored under the
     * pager's tag, so the list keeps that one instead of the new one.
     */
    private BaseListFragment restoredTab(int position, BaseListFragment fragment) {
        // The tag has the form FragmentPagerAdapter uses for its pages, built from the pager's
        // view id and the position.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return restored != null ? (BaseListFragment) restored : fragment;
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment of the visible page, so a tab that started an activity for a
        // result receives it.
        fragments.get(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // The menu is kept so that selectTab can swap its items later; the current tab's menu is
        // inflated into it.
        getMenuInflater().inflate(tabMenus.get(currentTab), this.menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handle navigation view item clicks here.

        if (id == R.id.nav_help) {
            // The first time help is opened, the read flag is stored and both the help item's
            // action-view marker and the drawer arrow's red point are removed.
            boolean readHelp = PrefUtils.get(readHelpKey, false);
            if (!readHelp) {
                PrefUtils.put(readHelpKey, true);
                View actionView = navHelpItem.getActionView();
                if (actionView != null) {
                    actionView.setVisibility(View.GONE);
                }
                if (drawerArrow != null) {
                    drawerArrow.setShowRedPoint(false);
                }
            }
            WebActivity.openUrl(this, String.format("https://www.google.com", RecorderUtils.getCurrentLocale().getLanguage()));
        } else if (id == R.id.nav_feedback) {
            FeedbackAPI.openFeedbackActivity();
        } else if (id == R.id.nav_qq) {
            String qq = "";
            if (!RecorderUtils.launchUri(this, qq)) {
                RecorderUtils.copyToClipboard(qq, getString(R.string.qq));
                ViewUtils.showToast(R.string.copy_qq_success);
            }
        } else if (id == R.id.nav_5_stars) {
            final String appId = AppUtils.getPackageName();
            Intent intent;
            // When the store app is installed, the market URI is opened in it; otherwise the web
            // details page for the same package id is opened in whatever app handles it.
            if (AppUtils.isAppInstalled("com.android.vending")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.android.vending");
                intent.setData(Uri.parse("market://details?id=" + appId));
            } else {
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appId));
            }
            startActivity(intent);
        } else if (id == R.id.nav_share_app) {
            String text = getString(R.string.share_app_out_wall);
            new ShareDialog(this, text, "text/plain").show();
        } else if (id == R.id.nav_about_us) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about_ads) {
            Intent intent = new Intent(this, AboutAdsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_upgrade_pro) {
            // 无操作
        } else if (id == R.id.nav_youtube) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com"));
            startActivity(intent);
        }

        // The drawer closes after every selection, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The current tab's fragment decides, and its return value tells the framework whether the
     * item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 交给当前tab的fragment处理
        return fragments.get(currentTab).onOptionsItemSelected(item);
    }

    /**
     * Serves the activity's fragments and titles by position and also gives HomeTabView each tab's
     * icon; its count comes from the fragments list, which holds four entries.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter implements HomeTabView.IconProvider {

        public HomePagerAdapter() {
            // Pages are managed by the activity's support fragment manager, which is also where
            // restoredTab looks them up.
            super(getSupportFragmentManager());
        }

        @Override
        public int getTabIcon(int position) {
            return tabIcons.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitles.get(position));
        }
    }
}

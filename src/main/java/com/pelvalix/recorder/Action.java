/*
 * Static helpers that place ads on screen and schedule delayed UI work. Banner and native slots
 * are found by resource name through ToolsAll and filled by AdCenter, with a purchase check
 * through AdsUtil.isBuy in some of them. Several methods post a Runnable on a new Handler, so the
 * work runs later on the calling thread's looper. MainActivity's shared instance is the context
 * for full-screen ads, and HomeActivity is reached through its static instance or its start
 * method.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ads.center.AdCenter;
import com.ads.center.NTBNListener;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

public class Action {
    /**
     * Shows the "back_ads" placement only while the given activity is finishing, and does nothing
     * otherwise; the ad is shown on MainActivity's shared instance, not on the passed activity.
     */
    public static void showBackAds(Activity activity) {
        if (activity.isFinishing()) {
            AdCenter.showAds(MainActivity.getInstance(), "back_ads");
        }
    }

    /**
     * Passes the key to AdsUtil with MainActivity's shared instance as the context; AdsUtil
     * decides what loading and running means.
     */
    public static void loadAndShowAds(String key) {
        AdsUtil.loadAndRunads(MainActivity.getInstance(), key);
    }

    public static void myLogs(String What) {
        Log.e("Office15", What);
    }

    public static void onActivityResultRemoveAds(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Overload with no purchase check and a null listener: the container is looked up inside the
     * given view rather than in the activity's own layout.
     */
    public static void setBanner(View view, Activity activity) {
        LinearLayout bannerContainer = view.findViewById(ToolsAll.findViewId(activity, "ads_banner"));
        AdCenter.showBanner("iron_banner", activity, bannerContainer, null);
    }

    public static void setBanner(Activity activity) {
        // Skips the banner entirely when AdsUtil.isBuy returns true for "a"; the result of showing
        // is only logged.
        if (!AdsUtil.isBuy(activity, "a")) {
            LinearLayout bannerContainer = activity.findViewById(ToolsAll.findViewId(activity, "ads_banner"));
            AdCenter.showBanner("iron_banner", activity, bannerContainer, new NTBNListener() {
                @Override
                public void onFinish(boolean success, String msg) {
                    Log.e("LeoVirgo", success + " " + msg);
                }
            });
        }
    }

    /**
     * Shows the banner 5000 ms later on the calling thread's Handler, through setBanner and its
     * purchase check; the activity is held until the runnable runs.
     */
    public static void setBannerDelay(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setBanner(activity);
            }
        }, 5000);
    }

    /**
     * After 8000 ms on the calling thread, calls AlarmNotifi on whatever HomeActivity.getInstance
     * returns at that moment.
     */
    public static void setAlarmNotifiDelay(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.getInstance().AlarmNotifi();
            }
        }, 8000);
    }

    /**
     * Uses the same purchase gate as setBanner, but fills a RelativeLayout found by the name
     * "native_ads" with the "native_ads" placement.
     */
    public static void setNativeAds(Activity activity) {
        if (!AdsUtil.isBuy(activity, "a")) {
            RelativeLayout containNativeView = activity.findViewById(ToolsAll.findViewId(activity, "native_ads"));
            AdCenter.showNative("native_ads", activity, containNativeView, new NTBNListener() {
                @Override
                public void onFinish(boolean success, String msg) {
                    Log.e("LeoVirgo", success + " " + msg);
                }
            });
        }
    }

    public static void delayIntentMain(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The return value is discarded; the call only makes sure MainActivity's shared
                // instance is set before HomeActivity starts from the given activity 2000 ms after
                // posting.
                MainActivity.getInstance();
                HomeActivity.start(activity);
            }
        }, 2000);
    }
}

/*
 * Stand-in for the outside ad SDK (ad mediation with remote config), which can't be had here. The
 * given code names it com.ads.center and, obfuscated, com.a.a; its callers use this one.
 * It serves no network ads: init reports ready and forwards the app's activity lifecycle, every
 * full-screen ad load answers "no fill", remote config comes from a local JSON file (none: no keys),
 * and a banner or native request puts a plain view labelled "Ad" into the container the app gives.
 */
package com.ads.center;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdCenter {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static RequestListener requestListener;
    private static AdsListener adsListener;
    private static Application registeredApp;
    private static boolean adsEnabled = true;

    private AdCenter() {
    }

    public static void init(Activity activity, String key, int option, final RequestListener listener) {
        requestListener = listener;
        Application app = activity.getApplication();
        if (app != registeredApp) {
            registeredApp = app;
            app.registerActivityLifecycleCallbacks(new ScreenCallbacks());
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(1, "ready");
            }
        });
    }

    public static void setAdListener(AdsListener listener) {
        adsListener = listener;
    }

    public static void setEnableAds(boolean enabled) {
        adsEnabled = enabled;
    }

    /** No mediation network runs here. */
    public static boolean isIron(Activity activity) {
        return false;
    }

    /**
     * Remote config, read from the JSON object in the file that the system property
     * "ads.remote_config" names (the stand-in's server); a value that is an object or array comes
     * as its JSON text. "-1" stands for a key the server doesn't have.
     */
    public static Object getObjectFl(Activity activity, String key, int type) {
        String path = System.getProperty("ads.remote_config");
        if (path == null) {
            return "-1";
        }
        try {
            Object value = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).opt(key);
            return value == null ? "-1" : value.toString();
        } catch (IOException | JSONException e) {
            return "-1";
        }
    }

    public static void loadAds(Activity activity, String param) {
        answerError(param, adsEnabled ? "no fill" : "ads disabled");
    }

    public static void loadAndShow(Activity activity, String param) {
        answerError(param, adsEnabled ? "no fill" : "ads disabled");
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public static void showAds(Activity activity, String param) {
        answerError(param, "not loaded");
    }

    public static void showBanner(String param, Activity activity, ViewGroup container, NTBNListener listener) {
        place(param, container, listener);
    }

    public static void showBanner(String param, Activity activity, String containerIdName, NTBNListener listener) {
        int id = activity.getResources().getIdentifier(containerIdName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        place(param, view instanceof ViewGroup ? (ViewGroup) view : null, listener);
    }

    public static void showNative(String param, Activity activity, ViewGroup container, NTBNListener listener) {
        place(param, container, listener);
    }

    private static void place(String param, ViewGroup container, NTBNListener listener) {
        boolean placed = adsEnabled && container != null;
        if (placed) {
            TextView ad = new TextView(container.getContext());
            ad.setText("Ad");
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.DKGRAY);
            ad.setBackgroundColor(Color.LTGRAY);
            container.removeAllViews();
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onFinish(placed, placed ? param : (adsEnabled ? "no container" : "ads disabled"));
        }
    }

    private static void answerError(final String param, final String desc) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (adsListener != null) {
                    adsListener.onError(param, desc);
                }
            }
        });
    }

    private static class ScreenCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (requestListener != null) {
                requestListener.onScreenCreated(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (requestListener != null) {
                requestListener.onScreenStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

/*
 * Loads and shows full-screen ads through AdCenter, one placement key such as "start_app" at a
 * time, and keeps a large "Ads Loading..." dialog up while a placement is pending. The state of
 * each placement (loading, loaded, errored, shown, wanted now, requested as load-and-show) lives
 * in static StringBuilders used as string sets, and AdCenter's listener callbacks move placements
 * between them. start() maps activity class names to placements, shows the dialog and initialises
 * AdCenter. onScreenCreated and onScreenStart then load and run the placement mapped to each new
 * screen, while a shared Handler timeout clears a placement that stays pending too long. It also
 * copies remote config for more-apps data, notification timing and the current version into
 * preferences, and stores a purchase flag that turns ads off.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.view.ViewCompat;

import com.ads.center.AdCenter;
import com.ads.center.AdsListener;
import com.ads.center.NTBNListener;
import com.ads.center.RequestListener;
import com.facebook.ads.AdSettings;
import com.pelvalix.recorder.more_app.MoreApp;
import com.pelvalix.recorder.more_app.RemotesMoreApp;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsUtil {
    private static final String TAG = "AdsUtil";

    /**
     * Each builder acts as a set of placement keys: a key is appended only when indexOf finds it
     * absent, and membership is a substring search, so keys sit back to back with no separator.
     */
    private static StringBuilder adsLoaded = new StringBuilder();
    private static StringBuilder adsError = new StringBuilder();
    private static StringBuilder adsLoading = new StringBuilder();
    private static StringBuilder adsShowed = new StringBuilder();
    /**
     * Placements the user is waiting on; onLoaded shows these as soon as they finish loading.
     */
    private static StringBuilder runAds = new StringBuilder();
    /**
     * Placements requested through loadAndRunads, where AdCenter.loadAndShow shows the ad itself,
     * so onLoaded skips its own showAds call for them.
     */
    private static StringBuilder loadandrunads = new StringBuilder();

    /**
     * Set once the "back_ads_exit" placement reports loaded; nothing in this class resets it.
     */
    public static boolean isLoadedBackExitAds = false;

    /**
     * Registered with AdSettings as a test device in start().
     */
    private static String hased_id = "YOUR_TEST_DEVICE_HASH";
    /**
     * Recomputed from the purchase flag "a" in start(); most load and show paths check it.
     */
    private static boolean isShowads = true;
    /**
     * Created when the class is initialised, so it posts to the looper of that thread; timeout
     * runnables go here.
     */
    private static Handler handler = new Handler();
    private static Dialog mDialog;
    private static DismissTask mDismissTask;
    /**
     * Becomes true once AdCenter init succeeds; changeScreen then stops assigning the start
     * placement.
     */
    private static boolean isDataLoaded = false;
    /**
     * Key 0 is the start placement; each value is {placement key, fully qualified activity class
     * name}.
     */
    private static HashMap<Integer, String[]> listParamAds;
    /**
     * Last activity seen by start, the screen callbacks, runAds or loadAndRunads; delayed
     * callbacks and network checks use it.
     */
    private static Activity mCurrentActivity;
    /**
     * Pending start placement, set before init finishes and consumed once in onFinish.
     */
    private static String param_startapp = null;

    public static ArrayList<MoreApp> listMoreApp = new ArrayList<>();
    /**
     * Read from AdCenter.isIron after init; when true, clear keeps the loaded mark and loadAds may
     * load a loaded placement again.
     */
    private static boolean iron = false;
    private static boolean iron_loaded = false;

    /**
     * Set by changeScreen and consumed by the next onScreenStart, which loads and runs
     * param_current.
     */
    private static boolean isloadAndShowAds = false;
    private static String param_current = "";

    /**
     * Only one timeout is pending at a time; checkTimeRunning removes the previous one before
     * posting.
     */
    private static Runnable mRunnable;

    /**
     * Initialises AdCenter and, once init reports back, registers the per-ad listener; an
     * exception thrown during setup is printed and swallowed, leaving ads uninitialised.
     */
    private static void initAdsNetwork(Activity activity, String flurryKey) {
        try {
            Log.d(TAG, "initAdsNetwork");
            AdCenter.init(activity, flurryKey, 10, new RequestListener() {
                @Override
                public void onFinish(int status, String desc) {
                    Log.d(TAG, "status=" + status);
                    // Installed inside onFinish, so it is registered whatever status init reports.
                    AdCenter.setAdListener(new AdsListener() {
                        @Override
                        public void onDismissed(String param) {

                            Log.d(TAG, "onDismissed  " + param + " ");

                            // Closing the start ad hands over to the more-apps screen on the home
                            // activity.
                            if (param.equals("start_app")) {
                                RemotesMoreApp.showMoreApp(HomeActivity.getInstance());
                            }
                            dismissDialog();
                            clear(param);


                            // clear above leaves the loaded mark in iron mode, so here the whole
                            // loaded set is emptied and iron_loaded reset.
                            if (iron) {

                                iron_loaded = false;
                                deleteAdsLoaded(param);
                            }
                        }

                        @Override
                        public void onError(String param, String desc) {
                            Log.d(TAG, "onError " + param + ": " + desc);
                            setAdsError(param);

                            // Branch order matters: a failure of an ad being shown, or of one the
                            // user is waiting on, closes the dialog and forgets the placement,
                            // while a failed background preload only drops its loading mark and
                            // keeps the error mark for a later runAds.
                            if (isAdsShowing(param)) {
                                clear(param);
                                dismissDialog();
                            } else if (isAdsLoading(param) && isRunAds(param)) {
                                clear(param);
                                dismissDialog();
                            } else if (isAdsLoading(param)) {
                                deleteAdsLoading(param);
                            }
                        }

                        @Override
                        public void onLoaded(String param) {

                            Log.d(TAG, "onLoaded  " + param + " run ads=" + isRunAds(param) + " " + isAdsLoading(param));
                            if (iron) {
                                iron_loaded = true;
                            }

                            // Loaded is recorded before loading is removed; if the user is waiting
                            // and the ad was not requested with loadAndShow, it is shown now on
                            // the latest activity.
                            setAdsLoaded(param);
                            deleteAdsLoading(param);
                            if (isRunAds(param) && isShowads && !isAdsLoadAndRun(param)) {
                                showAds(mCurrentActivity, param);
                            }
                            // Only this placement sets the public flag.
                            if (param.equals("back_ads_exit")) {

                                isLoadedBackExitAds = true;
                            }

                        }

                        @Override
                        public void onStartLoad(String param) {
                            Log.e("", "onStartLoad " + param);
                        }

                        @Override
                        public void onAdOpened(String param) {
                            Log.e("", "onAdOpened " + param);
                            // Dismissal is delayed by 2000 ms after the ad opens.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    dismissDialog();
                                }

                            }, 2000);
                        }
                    });
                    // Read before the load decisions below, because loadAds, clear and
                    // deleteAdsLoaded behave differently when iron is true.
                    iron = AdCenter.isIron(activity);
                    // Only status 1 with ads enabled counts as success; anything else just closes
                    // the dialog opened in start().
                    if (status == 1 && isShowads) {
                        isDataLoaded = true;

                        boolean isShowMain = false;
                        // The start placement runs only if the current activity is the one mapped
                        // to key 0; otherwise the dialog closes and param_startapp stays set.
                        if (listParamAds != null) {

                            if (listParamAds.get(0) != null) {

                                String myClassStr = mCurrentActivity.getClass().getName();
                                if (myClassStr.equalsIgnoreCase(listParamAds.get(0)[1])) {
                                    isShowMain = true;
                                }

                            }

                        }
                        // param_startapp is cleared only after loadAndRunads, so both timeout
                        // calls still match it and use the 15 second limit.
                        if (param_startapp != null && isShowMain) {
                            checkTimeRunning(param_startapp);
                            loadAndRunads(mCurrentActivity, param_startapp);
                            param_startapp = null;

                        } else {
                            dismissDialog();
                        }


                    } else {
                        dismissDialog();
                    }

                    // Remote config is read whatever the init status.
                    getDataFlurry();
                }

                @Override
                public void onScreenCreated(Object activity) {
                    // Captured here so later callbacks act on the screen the user is on.
                    if (activity instanceof Activity) {
                        mCurrentActivity = (Activity) activity;
                        Log.d(TAG, mCurrentActivity.toString());
                    }
                    changeScreen(activity);
                }

                @Override
                public void onScreenStart(Object activity) {
                    if (activity instanceof Activity) {
                        mCurrentActivity = (Activity) activity;
                    }

                    // Consumes the flag set by changeScreen: loadAds starts the request and runAds
                    // marks it wanted, showing it at once if already loaded.
                    if (isloadAndShowAds && !param_current.equals("")) {
                        loadAds(mCurrentActivity, param_current);
                        runAds(mCurrentActivity, param_current);
                    }
                    // Reset on every start, so a screen start without a matching changeScreen does
                    // nothing.
                    isloadAndShowAds = false;
                }

                @Override
                public void onUpdate(boolean isUpdateVersion) {
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads three remote values by key, where "-1" means absent; each JSON block has its own try,
     * so a malformed notification config does not stop the version read.
     */
    private static void getDataFlurry() {
        //get more apps
        String jsonListMoreApp = (String) AdCenter.getObjectFl(mCurrentActivity, "more_app", 1);
        setDataMoreApp(mCurrentActivity, jsonListMoreApp);

        //Get config local pushtext
        try {
            String config_notifi = (String) AdCenter.getObjectFl(mCurrentActivity, "config_notifi", 1);
            if (!config_notifi.equals("-1")) {
                JSONObject jsonObject = new JSONObject(config_notifi);
                //get Hour local notifi
                int hour = Integer.parseInt(jsonObject.getString("hour"));
                int minute = Integer.parseInt(jsonObject.getString("minute"));
                // Boolean.parseBoolean gives true only for "true" in any case; any other text is
                // false.
                boolean isOpenNotifi = Boolean.parseBoolean(jsonObject.getString("is_show"));

                ConfigFlurry.setHour(mCurrentActivity, hour);
                ConfigFlurry.setMinute(mCurrentActivity, minute);
                ConfigFlurry.setOpenNotifi(mCurrentActivity, isOpenNotifi);

                Log.e(TAG, "Hour: " + hour + " minute " + minute + " isOpenNotifi " + isOpenNotifi);
                JSONArray jsonArray = jsonObject.getJSONArray("notifi_content");
                int size = jsonArray.length();

                ConfigFlurry.setSizeListContentNotifi(mCurrentActivity, size);

                // Titles and texts become two parallel strings, each item followed by a comma, so
                // items t1 and t2 give "t1,t2,"; the item count is stored separately.
                StringBuilder contentTitle = new StringBuilder();
                StringBuilder contentText = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    JSONObject contentItem = jsonArray.getJSONObject(i);

                    String itemTitle = contentItem.getString("content_title");
                    String itemText = contentItem.getString("content_text");
                    contentTitle.append(itemTitle);
                    contentTitle.append(",");
                    contentText.append(itemText);
                    contentText.append(",");

                }
                Log.e("AppDebug", contentTitle.toString() + " " + contentText.toString());
                ConfigFlurry.saveListContentNotifiTitle(mCurrentActivity, contentTitle.toString());
                ConfigFlurry.saveListContentNotifiText(mCurrentActivity, contentText.toString());
            } else {
                Log.e(TAG, "No param config_notifi");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "config notifi exception: " + e.getMessage());
        }

        //get version now
        try {

            String jsonVersion = (String) AdCenter.getObjectFl(mCurrentActivity, "version_now", 1);
            if (!jsonVersion.equals("-1")) {

                JSONObject js = new JSONObject(jsonVersion);
                String vesrsionName = js.getString("version_name");
                // getBoolean accepts a JSON boolean or the strings "true"/"false"; anything else
                // throws before either value is stored.
                boolean isOpenDialogSuggestUpdate = js.getBoolean("isOpen");

                ConfigFlurry.setControlDialogUpdate(mCurrentActivity, isOpenDialogSuggestUpdate);
                ConfigFlurry.setVersionNow(mCurrentActivity, vesrsionName);

                Log.e(TAG, "version get:  " + vesrsionName + " " + isOpenDialogSuggestUpdate);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "get json version " + e.getMessage());
        }
    }

    /**
     * The only instance method; does nothing once the purchase flag "a" is set, otherwise asks
     * AdCenter to fill the given view with the "native" placement.
     */
    public void createNative(Activity activity, ViewGroup view, NTBNListener listener) {
        boolean isBuy = isBuy(activity, "a");
        if (isBuy) return;
        String params = "native";
        AdCenter.showNative(params, activity, view, listener);
    }


    /**
     * Opens MainActivity after one second and finishes the caller.
     */
    private static void intentToMain(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }, 1000);

    }

    /**
     * Called from onScreenCreated; finds the screen's class name in listParamAds and, on a match,
     * arms isloadAndShowAds so the following onScreenStart loads and runs that placement.
     * Transitions are turned off for every activity passed in, before any early return.
     */
    public static void changeScreen(Object object) {

        try {
            if (object instanceof Activity) {
                ((Activity) object).overridePendingTransition(0, 0);
            }
            String myClassStr = object.getClass().getName();
            
            if (listParamAds == null) return;
            // The network check uses mCurrentActivity, which onScreenCreated has just set to this
            // screen when it is an Activity.
            if (!isNetworkAvailable(mCurrentActivity)) return;
            for (Map.Entry<Integer, String[]> entry : listParamAds.entrySet()) {
                try {
                    if (myClassStr.equalsIgnoreCase(entry.getValue()[1])) {
                        // The start screen arms only before init succeeds and while no start
                        // placement is pending; after onFinish sets isDataLoaded, reaching that
                        // screen again arms nothing.
                        if (entry.getKey() == 0) {
                            if (isDataLoaded) return;
                            if (param_startapp != null) return;
                            if (param_startapp == null) {
                                param_startapp = listParamAds.get(0)[0];
                            }
                        }

                        Log.d(TAG, " entry" + entry.getValue()[0] + " ");
                        isloadAndShowAds = true;
                        param_current = entry.getValue()[0];
                        // Stops at the first match; HashMap order is unspecified, but start() maps
                        // each class name once.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the screen-to-placement table, reads the purchase flag and, when online, shows the
     * loading dialog before initialising AdCenter; offline, this call never initialises AdCenter.
     */
    public static void start(Activity activity, String flurryKey) {
        Log.d(TAG, "START");
        mCurrentActivity = activity;
        listParamAds = new HashMap<>();
        listParamAds.put(0, new String[]{"start_app", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity"});
        listParamAds.put(1, new String[]{"select_video_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectVideoActivity"});
        listParamAds.put(2, new String[]{"select_picture_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectPictureActivity"});
        listParamAds.put(3, new String[]{"media_result_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.MediaResultV2Activity"});
        listParamAds.put(4, new String[]{"video_preview_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoPreviewActivity"});
        listParamAds.put(5, new String[]{"edit_video_activity", "com.welnedor.ss.ui.activity.EditVideoActivity"});

        listParamAds.put(6, new String[]{"screenshot_preview_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ScreenshotPreviewActivity"});
        listParamAds.put(7, new String[]{"edit_image_activity", "com.pelvalix.recorder.videorecorder.screenshot.ui.activity.EditImageActivity"});

        // Must come before the branch below and before init, whose callbacks read isShowads.
        isShowads = !isBuy(activity, "a");
        AdSettings.addTestDevice(hased_id);
        // Reset so changeScreen may assign the start placement again until this init succeeds.
        isDataLoaded = false;
        if (isNetworkAvailable(mCurrentActivity)) {
            if (isShowads) {

                if (listParamAds.get(0) != null && param_startapp == null) {
                    param_startapp = listParamAds.get(0)[0];
                }

                // Key 0 is always put above, so this holds whenever ads are enabled and the device
                // is online.
                if (param_startapp != null || listParamAds.get(0) != null) {
                    showDialog(mCurrentActivity);
                }

            }
            initAdsNetwork(activity, flurryKey);
        }

    }

    /**
     * Requests load-and-show in one step, keeping the dialog up and arming a timeout; a placement
     * already loading is left alone, and without ads or network the placement is cleared and the
     * dialog closed.
     */
    public static void loadAndRunads(Activity activity, String params) {
        mCurrentActivity = activity;
        if (isShowads && isNetworkAvailable(activity)) {
            if (!isAdsLoading(params)) {
                showDialog(activity);
                setRunAds(params);
                // Marking load-and-run makes onLoaded skip its own showAds, and makes the timeout
                // clear the placement even after it reports loaded.
                setAdsLoadAndRun(params);
                loadAndShowAds(activity, params);
                checkTimeRunning(params);
            }

        } else {
            clear(params);
            dismissDialog();
        }
    }

    /**
     * Skips placements already loaded or loading; the loading mark set here is removed later by
     * onLoaded, onError or clear.
     */
    private static void loadAndShowAds(Activity activity, String param) {
        try {
            if (!isAdsLoaded(param) && !isAdsLoading(param) && isShowads) {
                setAdsLoading(param);
                AdCenter.loadAndShow(activity, param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoadAndRun(String param) {
        try {
            if (loadandrunads.indexOf(param) == -1) {
                loadandrunads.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean isAdsLoadAndRun(String param) {

        return loadandrunads.indexOf(param) != -1;
    }

    private static void deleteLoadAndRunAds(String param) {
        try {
            int i = loadandrunads.indexOf(param);
            if (i < 0) return;
            loadandrunads.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the placement wanted, then takes the first path that fits: show it if loaded, give up
     * if it errored, keep the dialog and a timeout while it loads, otherwise forget it.
     */
    public static void runAds(Activity activity, String params) {
        mCurrentActivity = activity;
        setRunAds(params);
        Log.d(TAG, "start runAds " + isAdsLoaded(params) + " " + isAdsLoading(params) + " " + activity.toString());

        if (isAdsLoaded(params) && isShowads && isNetworkAvailable(activity)) {
            Log.d(TAG, "start runAds1 " + isAdsLoaded(params) + " " + isAdsLoading(params) + " " + activity.toString());
            showAds(activity, params);
            Log.d(TAG, "runAds ok");
        } else if (isAdsError(params)) {
            // In iron mode nothing is cleared here, so the error and run marks stay.
            if (!iron) {
                clear(params);
            }
            dismissDialog();

        } else if (isAdsLoading(params) && isNetworkAvailable(activity)) {
            // Restarts the timeout: 8 s, or 15 s for the pending start placement.
            checkTimeRunning(params);

            if (isNetworkAvailable(activity) && isShowads) {
                Log.d(TAG, "loading now");
                showDialog(activity);
            }

        } else {
            // Not loaded, errored or loading, or offline while loading: the placement is
            // forgotten, so loadAds must come first for runAds to have something to wait on.
            clear(params);
            dismissDialog();
        }

    }

    /**
     * Both overloads do nothing once purchased; this one passes "native_banner" to AdCenter as a
     * string, the other resolves it through ToolsAll.findViewId to a RelativeLayout in the given
     * view, and that cast throws if the view is another type.
     */
    public static void setBanner(Activity activity) {
        boolean isBuy = isBuy(activity, "a");
        if (isBuy) return;
        String params = "iron_banner";
        String params1 = "native_banner";
        AdCenter.showBanner(params, activity, params1, null);
    }

    public static void setBanner(Activity activity, View viewss) {
        boolean isBuy = isBuy(activity, "a");
        if (isBuy) return;
        String params = "iron_banner";
        String params1 = "native_banner";
        AdCenter.showBanner(params, activity, (RelativeLayout) viewss.findViewById(ToolsAll.findViewId(activity, params1)), null);
    }

    /**
     * Purchase flags live in the private "pref_a" preferences and default to false; every caller
     * in this class passes "a".
     */
    public static boolean isBuy(Context context, String name) {
        SharedPreferences sPref = context.getSharedPreferences("pref_a", Context.MODE_PRIVATE);
        return sPref.getBoolean(name, false);
    }

    private static void setBuy(Context context, String name, boolean b) {
        SharedPreferences prefs = context.getSharedPreferences(
                "pref_a", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, b);
        // apply writes to disk in the background; the in-memory value is visible at once.
        editor.apply();
    }

    /**
     * Only true acts: it empties the state sets, disables AdCenter ads and stores the flag, while
     * false changes nothing, so ads stay off once bought.
     */
    public static void setBilling(Context context, boolean b) {
        if (b) {
            clearAll();
            AdCenter.setEnableAds(false);
            setBuy(context, "a", b);
        }
    }

    /**
     * Shows a modal dialog sized 97% by 93% of the screen with a centred spinner and text. One
     * already showing on the current activity is kept; otherwise the old one is torn down and a
     * new one is built on the given activity.
     */
    public static void showDialog(final Activity activity) {
        Log.d(TAG, "showDialog 1" + activity.isFinishing());
        if (activity == null) return;
        try {
            if (activity.isFinishing()) return;

            try {
                if (isBuy(activity, "a")) return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mDialog != null) {
                if (mDialog.isShowing() && activity.equals(mCurrentActivity)) return;
                mDialog.cancel();
                mDialog.dismiss();
                mDialog = null;
                Log.d(TAG, "showDialog remove");
            }
            Log.d(TAG, "showDialog 2");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            mDialog = new Dialog(activity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            RelativeLayout rltContent = new RelativeLayout(activity);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#EFF0F1"));
            gradientDrawable.setCornerRadius(10);
            gradientDrawable.setStroke(2, Color.WHITE);

            rltContent.setBackground(gradientDrawable);

            mDialog.setContentView(rltContent);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(mDialog.getWindow().getAttributes());
            // On a 1080x1920 display the window is (int)(1080*0.97)=1047 by (int)(1920*0.93)=1785
            // pixels; the size is set through attributes and again through setLayout.
            lp.width = (int) (((double) displayMetrics.widthPixels) * 0.97);
            lp.height = (int) (((double) displayMetrics.heightPixels) * 0.93);
            mDialog.getWindow().setAttributes(lp);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.getWindow().setLayout((int) (((double) displayMetrics.widthPixels) * 0.97), (int) (((double) displayMetrics.heightPixels) * 0.93));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, 150);
            // -1 equals RelativeLayout.TRUE for a rule with no anchor.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            ProgressBar progressBar = new ProgressBar(activity);

            // The spinner needs an id so the text can be placed BELOW it; View.generateViewId
            // exists from API 17, and older versions use the compat helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                progressBar.setId(View.generateViewId());
            } else {
                progressBar.setId(ViewCompat.generateViewId());
            }

            progressBar.setLayoutParams(params);
            rltContent.addView(progressBar);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            params.addRule(RelativeLayout.BELOW, progressBar.getId());
            TextView textView = new TextView(activity);
            textView.setText("Ads Loading...");

            textView.setLayoutParams(params);
            rltContent.addView(textView);

            // Outside touches do not close it; the back key still can, since the dialog stays
            // cancelable.
            mDialog.setCanceledOnTouchOutside(false);

            // show() runs on the UI thread and reads the static mDialog at that moment, so a
            // dialog replaced in between is the one shown.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "showDialog 3");
                    mDialog.show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismissal goes through a fresh DismissTask, whose onPostExecute runs on the main thread; an
     * earlier task is cancelled first, and nothing happens when no dialog is showing.
     */
    public static void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {

            if (mDismissTask != null) {
                if (!mDismissTask.isCancelled()) {
                    mDismissTask.cancel(true);
                }
                mDismissTask = null;
            }
            mDismissTask = new DismissTask();
            mDismissTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows a placement once; if it is already marked shown, ads are off or the activity is null,
     * the placement is cleared and the dialog closed instead, and the shown mark stays until clear
     * removes it.
     */
    public static void showAds(Activity activity, String param) {
        Log.d(TAG, "show ads " + param + " " + isAdsShowing(param) + " " + isShowads + " " + activity.isFinishing());
        if (!isAdsShowing(param) && activity != null && isShowads) {
            Log.d(TAG, "show ads1 " + param);
            AdCenter.showAds(activity, param);
            setAdsShowing(param);
        } else {
            clear(param);
            dismissDialog();
        }

    }

    /**
     * Starts a load unless one is running; a loaded placement reloads only in iron mode after
     * onLoaded set iron_loaded. With iron false and the key loaded, nothing happens; with iron and
     * iron_loaded true and no load running, it loads again.
     */
    public static void loadAds(Activity activity, String params) {
        try {

            Log.d(TAG, "start loadAds: " + params + " " + isAdsLoaded(params) + " " + isAdsLoading(params) + " " + isShowads + " " + iron);
            if ((!isAdsLoaded(params) || (iron && iron_loaded)) && !isAdsLoading(params)
                    && isShowads && isNetworkAvailable(activity)) {
                Log.d(TAG, "start loadAds1: " + params + " " + isAdsLoaded(params) + " " + isAdsLoading(params) + " " + isShowads);
                setAdsLoading(params);
                AdCenter.loadAds(activity, params);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The add and delete helpers share one pattern: add appends only when indexOf finds nothing,
     * delete removes the span of the first occurrence. With "start_appnative" stored, deleting
     * "start_app" removes indices 0 to 9 and leaves "native".
     */
    private static void setRunAds(String param) {
        try {
            if (runAds.indexOf(param) == -1)
                runAds.append(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoaded(String param) {
        try {
            if (adsLoaded.indexOf(param) == -1)
                adsLoaded.append(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsError(String param) {
        try {
            if (adsError.indexOf(param) == -1)
                adsError.append(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsShowing(String param) {
        try {
            if (adsShowed.indexOf(param) == -1)
                adsShowed.append(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoading(String param) {

        if (adsLoading.indexOf(param) == -1)
            adsLoading.append(param);
    }

    private static boolean isAdsLoaded(String param) {

        return adsLoaded.indexOf(param) != -1;
    }

    private static boolean isAdsError(String param) {
        boolean isError = false;
        try {
            isError = adsError.indexOf(param) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isError;
    }

    private static boolean isAdsLoading(String param) {
        return adsLoading.indexOf(param) != -1;
    }

    private static boolean isRunAds(String param) {
        return runAds.indexOf(param) != -1;
    }

    /**
     * In iron mode every loaded key is dropped, not only param.
     */
    private static void deleteAdsLoaded(String param) {
        try {
            if (iron) {
                adsLoaded.setLength(0);
            } else {
                int i = adsLoaded.indexOf(param);
                if (i < 0) return;
                adsLoaded.delete(i, i + param.length());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void deleteRunAds(String param) {
        try {
            int i = runAds.indexOf(param);
            if (i < 0) return;
            runAds.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a single timeout: the earlier one is removed, then a new one is posted for this
     * placement after 8 s, or 15 s when param is the pending start placement.
     */
    private static void checkTimeRunning(final String param) {
        try {

            if (handler != null && mRunnable != null) {
                handler.removeCallbacks(mRunnable);
                mRunnable = null;
            }

            int miliSecond = 8 * 1000;
            if (param_startapp != null && param.equals(param_startapp)) {
                miliSecond = 15 * 1000;

            }
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCurrentActivity == null) return;
                    // Parsed as (run && !loaded) || loadAndRun. If runAds waits on an ad that
                    // loads at 5 s and onLoaded shows it, loaded is set, so at 8 s nothing happens
                    // unless load-and-run is also marked.
                    if (isRunAds(param) && !isAdsLoaded(param) || isAdsLoadAndRun(param)) {
                        Log.d(TAG, "Timeout: " + param);

                        // A start ad that times out still hands over to the more-apps screen, as
                        // onDismissed does.
                        if (param.equals("start_app")) {
                            RemotesMoreApp.showMoreApp(HomeActivity.getInstance());
                        }
                        clear(param);
                        dismissDialog();
                    }
                }
            };
            if (handler != null) {
                handler.postDelayed(mRunnable, miliSecond);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forgets every mark for one placement; in iron mode the loaded mark is kept, and only
     * onDismissed drops it.
     */
    public static void clear(String params) {
        if (!iron) {
            deleteAdsLoaded(params);
        }
        deleteAdsError(params);
        deleteAdsLoading(params);
        deleteAdsShowing(params);
        deleteRunAds(params);
        deleteLoadAndRunAds(params);
    }

    /**
     * Empties the loaded, error, loading and run sets; setBilling calls it when a purchase turns
     * ads off.
     */
    private static void clearAll() {
        try {
            if (adsLoaded != null)
                adsLoaded.setLength(0);
            if (adsError != null)
                adsError.setLength(0);
            if (adsLoading != null)
                adsLoading.setLength(0);
            if (runAds != null)
                runAds.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteAdsShowing(String param) {
        try {
            int i = adsShowed.indexOf(param);
            if (i < 0) return;
            adsShowed.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsError(String param) {
        try {
            int i = adsError.indexOf(param);
            if (i < 0) return;
            adsError.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsLoading(String param) {
        try {
            int i = adsLoading.indexOf(param);
            if (i < 0) return;
            adsLoading.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean isAdsShowing(String param) {
        return adsShowed.indexOf(param) != -1;
    }

    /**
     * Online means an active network that reports connected; a null ConnectivityManager or no
     * active network counts as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        return isConnected;
    }


    /**
     * Stores the raw more-apps JSON under "DATA_MORE_APP" in preferences named after the package;
     * "" or "-1" keeps the previous value, and commit writes synchronously.
     */
    public static void setDataMoreApp(Activity activity, String jsonPlList) {

        if (jsonPlList.equals("") || jsonPlList.equals("-1")) {
            //no config
            Log.e("AppDebug", "data more app null");
            return;
        }

        SharedPreferences shr = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = shr.edit();
        editor.putString("DATA_MORE_APP", jsonPlList);
        editor.commit();
    }

    /**
     * Returns the last stored string, or "" if none was saved.
     */
    public static String getDataMoreApp(Activity activity) {
        SharedPreferences shr = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return shr.getString("DATA_MORE_APP", "");
    }

    /**
     * Does no background work; it only gets the dismissal onto the main thread through
     * onPostExecute, and a cancelled task skips onPostExecute.
     */
    private static class DismissTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            try {
                // Checked again because the dialog may be gone or replaced by the time this runs.
                if (mDialog != null && mDialog.isShowing()) {
                    Log.d(TAG, "DissmissDialog");
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Reads and writes app settings in the SharedPreferences file named after the package, with one
 * key constant per setting. The settings are ad type and unit ids, purchase and dialog switches,
 * the daily notification's hour, minute and content lists, and a stored version string. Every
 * setter opens the file again and commits with apply(), which updates memory at once and writes to
 * disk in the background, so a getter called right after sees the new value. Getters return a
 * fixed default when the key is absent. Setters take an Activity, while several getters accept any
 * Context.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConfigFlurry {
    /**
     * Public and not final, so any caller can reassign the tag other code logs under.
     */
    public static String TAG = "LeoVirgo";
    public static int config_purchase;

    private static boolean  isLoad = false;

    /**
     * Key for a free-form string; the getter returns an empty string until a value has been
     * stored.
     */
    public static final String REWARDED_ADS = "REWARDED_ADS";
    /**
     * Overwrites any earlier value; because apply() queues the disk write, no success or failure
     * reaches the caller.
     */
    public static void setDataRewardedAds(Activity activity, String string ) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(REWARDED_ADS,string);
        editor.apply();
    }
    public static String getDataRewardedAds(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(REWARDED_ADS, "");
    }

    public static final String DIALOG_EXIT = "DIALOG_EXIT";
    /**
     * Stores an arbitrary string under DIALOG_EXIT; no format is checked here, so readers must
     * parse whatever was saved.
     */
    public static void setdataConfigsDialogExit(Activity activity, String string) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(DIALOG_EXIT, string);
        editor.apply();
    }

    public static String getDataConfigsDialogExit(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(DIALOG_EXIT, "");
    }


    public static final String ON_OF_PURCHASE = "ON_OF_PURCHASE";

    /**
     * Stores the number as given, with no range check.
     */
    public static void setOnOFPurchase(Activity activity, int number) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putInt(ON_OF_PURCHASE, number);
        editor.apply();
    }

    public static int getOnOFPurchase(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // When nothing has been stored, returns 2 rather than 0, so a fresh install reads 2.
        return pres.getInt(ON_OF_PURCHASE, 2);
    }

    /**
     * Key for the ad type string; setSharePreTypeAds writes it and getTypeAds reads it, and the
     * two are linked only through this constant.
     */
    public static final String TYPE_ADS = "TYPE_ADS";

    public static void setSharePreTypeAds(Activity activity, String type_ads) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(TYPE_ADS, type_ads);
        editor.apply();
    }

    /**
     * Banner and native ids use their own keys, separate from the per-network id keys further
     * down; nothing here copies values between them.
     */
    public static final String ID_BANNER_ADS = "ID_BANNER_ADS";

    public static void setSharePreIdBanner(Activity activity, String id_ads) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_BANNER_ADS, id_ads);
        editor.apply();
    }

    public static final String ID_NATIVE_ADS = "ID_NATIVE_ADS";

    public static void setSharePreIdNative(Activity activity, String id_ads) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_NATIVE_ADS, id_ads);
        editor.apply();
    }

    /**
     * Returns an empty string when the type was never set.
     */
    public static String getTypeAds(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(TYPE_ADS, "");
    }

    public static String getIdBanner(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_BANNER_ADS, "");
    }

    public static String getIdNative(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_NATIVE_ADS, "");
    }

    public static final String NOTIFI = "NOTIFI";

    /**
     * This flag decides whether MainActivity.AlarmNotifi schedules the daily alarm or cancels it.
     */
    public static void setOpenNotifi(Activity activity, boolean trueorfalse) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putBoolean(NOTIFI, trueorfalse);
        editor.apply();
    }

    public static boolean isOpenNotifi(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false, so until the flag is turned on, AlarmNotifi cancels the alarm instead
        // of scheduling it.
        return pres.getBoolean(NOTIFI, false);
    }

    public static final String HOUR = "HOUR";

    /**
     * Stored without validation and later passed straight to Calendar.HOUR_OF_DAY, where a lenient
     * Calendar would turn 25 into 01:00 of the next day.
     */
    public static void setHour(Activity activity, int HOUR_OF_DAY) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putInt(HOUR, HOUR_OF_DAY);
        editor.apply();
    }

    public static int getHour(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Together with the minute default of 0, an unset time makes the alarm fire at 12:00 local
        // time.
        return pres.getInt(HOUR, 12);
    }

    public static final String SIZE_LIST = "SIZE_LIST";

    /**
     * Stores only a count; nothing here checks it against the lengths of the title and text lists.
     */
    public static void setSizeListContentNotifi(Activity activity, int number) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putInt(SIZE_LIST, number);
        editor.apply();
    }

    /**
     * Takes a Context rather than an Activity, so callers without an activity can read it; returns
     * 0 when unset.
     */
    public static int getSizeListContentNotifi(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getInt(SIZE_LIST, 0);
    }

    public static final String MINUTE = "MINUTE";

    public static void setMinute(Activity activity, int minute) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putInt(MINUTE, minute);
        editor.apply();
    }

    public static int getMinute(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getInt(MINUTE, 0);
    }

    public static final String CONTENT_NOTIFI_TITLE = "CONTENT_NOTIFI_TITLE";

    /**
     * Expects all items joined with commas, because the getter splits on commas; an item that
     * contains a comma therefore comes back as two items.
     */
    public static void saveListContentNotifiTitle(Activity activity, String listText) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(CONTENT_NOTIFI_TITLE, listText);
        editor.apply();
    }

    public static final String CONTENT_NOTIFI_TEXT = "CONTENT_NOTIFI_TEXT";

    public static void saveListContentNotifiText(Activity activity, String listText) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(CONTENT_NOTIFI_TEXT, listText);
        editor.apply();
    }

    public static String[] getListContentNotifiTitle(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // String.split drops trailing empty strings, so "a,,b" gives three elements with an empty
        // middle one and "a,b," gives two; an absent key yields a one-element array, so the result
        // always has at least one element.
        return pres.getString(CONTENT_NOTIFI_TITLE, "").split(",");
    }

    /**
     * Split independently of the titles, so the two arrays can differ in length; callers that pair
     * them by index must check both.
     */
    public static String[] getListContentNotifiText(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(CONTENT_NOTIFI_TEXT, "").split(",");
    }

    public static final String ID_BANNER_ADMOB = "ID_BANNER_ADMOB";

    /**
     * Each ad network has its own banner and native id keys; the setters take an Activity and the
     * getters take a Context.
     */
    public static void setIdBannerAdmob(Activity activity, String id_banner) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_BANNER_ADMOB, id_banner);
        editor.apply();
    }

    /**
     * Returns an empty string when no id was stored.
     */
    public static String getIdBannerAdmob(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_BANNER_ADMOB, "");
    }

    public static final String ID_NATIVE_ADMOB = "ID_NATIVE_ADMOB";

    public static void setIdNativeAdmob(Activity activity, String id_banner) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_NATIVE_ADMOB, id_banner);
        editor.apply();
    }

    public static String getIdNativeAdmob(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_NATIVE_ADMOB, "");
    }

    public static final String ID_BANNER_FB = "ID_BANNER_FB";

    public static void setIdBannerFb(Activity activity, String id_banner) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_BANNER_FB, id_banner);
        editor.apply();
    }

    public static String getIdBannerFb(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_BANNER_FB, "");
    }

    public static final String ID_NATIVE_FB = "ID_NATIVE_FB";

    public static void setIdNativeFb(Activity activity, String id_banner) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString(ID_NATIVE_FB, id_banner);
        editor.apply();
    }

    public static String getIdNativeFb(Context context) {
        SharedPreferences pres = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString(ID_NATIVE_FB, "");
    }

    /**
     * Unlike the rest of the class this is an instance method, so it needs a ConfigFlurry object;
     * its key is an inline literal rather than a constant.
     */
    public void setOpenPurchaseActivity(Activity activity, int value) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putInt("SET_OPEN_PURCHASE_ACTIVITY", value);
        editor.apply();
    }

    public int isOpenPurchaseActivity(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored.
        return pres.getInt("SET_OPEN_PURCHASE_ACTIVITY", 0);
    }

    /**
     * Stores the version string as given; any comparison with the running version happens in the
     * caller.
     */
    public static void setVersionNow(Activity activity, String vCodeUpdate) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString("version_now", vCodeUpdate);
        editor.apply();
    }

    public static String getVersionNow(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getString("version_now", "");
    }

    /**
     * Uses the literal key "control_flurry_update_dialog"; isOpenDialogUpdate reads the same key
     * and returns false when it is unset.
     */
    public static void setControlDialogUpdate(Activity activity, boolean isOpen) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putBoolean("control_flurry_update_dialog", isOpen);
        editor.apply();
    }

    public static boolean isOpenDialogUpdate(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return pres.getBoolean("control_flurry_update_dialog", false);
    }
}

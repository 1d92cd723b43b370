/*
 * Builds and queues the app's HTTP requests: verification codes, registration, version and config
 * lookups, and native ad fetches. Each public method starts from a relative path constant and
 * fills in parameters. It then wraps them in an ApiRequest with a response parser and the caller's
 * callback, and adds that to the shared queue from ScreenshotApp, so results come back only
 * through the callback. Form-style calls put their fields in a TreeMap and pass it through sign.
 * The version and config calls send plain query parameters with no signature.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenmeza.jbase.network.EmptyCallback;
import com.fenmeza.jbase.network.request.JsonRequest;
import com.fenmeza.jbase.util.AppUtils;
import com.fenmeza.jbase.util.DeviceUtils;
import com.fenmeza.jbase.util.HashUtils;
import com.fenmeza.jbase.util.NetworkUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.api.ApiRequest;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.UpgradeInfo;
import com.pelvalix.recorder.videorecorder.screenshot.api.request.ConfigRequest;
import com.pelvalix.recorder.videorecorder.screenshot.api.request.NativeAdsRequest;
import com.pelvalix.recorder.videorecorder.screenshot.api.request.VersionRequest;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ApiRequests {

    public static final Uri BASE_URL = Uri.parse("https://api.example");

    /**
     * The base address in use: the system property api.base_url (see README), else BASE_URL.
     */
    public static Uri getBaseUrl() {
        return Uri.parse(System.getProperty("api.base_url", BASE_URL.toString()));
    }

    /**
     * The app key from AppUtils is fixed into this path once, when the class is initialized, as
     * its last segment.
     */
    public static final Uri VERSION_URL = Uri.parse
            (("version/v1.0/android/" + AppUtils.getAppKey()));

    private static final Uri CONFIG_URL = Uri.parse("config/v1.0/android/" + AppUtils.getAppKey());

    /**
     * These are relative paths with no scheme or host. Each request starts from a copy made by
     * buildUpon, so the constants themselves never change.
     */
    private static final Uri VERIFY_CODE_URL = Uri.parse("recorder/v1.0/user/verify_code");
    private static final Uri VERIFY_PRO_URL = Uri.parse("recorder/v1.0/user/verify_pro");
    private static final Uri REGISTER_URL = Uri.parse("recorder/v1.0/user/reg");
    private static final Uri NATIVE_ADS_URL = Uri.parse("ad/v1.0/android/native_ads");

    /**
     * Sends the action, the phone number and a millisecond timestamp as signed parameters through
     * setParams, not in the URL. The timestamp is part of the signed text, so calls made in
     * different milliseconds carry different signatures.
     */
    public static void requestVerifyCode(int action, String phoneNumber, EmptyCallback<JSONObject> callback) {
        Uri.Builder builder = VERIFY_CODE_URL.buildUpon();
        Map<String, String> map = new TreeMap<>();
        map.put("action", String.valueOf(action));
        map.put("phone_number", phoneNumber);
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // sign must run after every field is put, because it reads the map at that moment; a field
        // added later would be sent but not covered by the signature.
        sign(map);
        ApiRequest<JSONObject> request = new ApiRequest<>(builder.build(), new JsonRequest(),
                callback);
        request.setParams(map);
        request.setShouldCache(false);
        ScreenshotApp.getRequestQueue().add(request);
    }

    /**
     * Adds only query parameters, with no signature: channel, version code and the current
     * locale's language code. A null or empty channel is sent as "default".
     */
    public static void requestVersion(EmptyCallback<UpgradeInfo> callback) {
        Uri.Builder builder = VERSION_URL.buildUpon();
        String channel = ScreenshotApp.getChannel();
        builder.appendQueryParameter("channel", TextUtils.isEmpty(channel) ? "default" : channel)
                .appendQueryParameter("version_code", String.valueOf(AppUtils.getVersionCode()))
                .appendQueryParameter("lang", RecorderUtils.getCurrentLocale().getLanguage());
        ApiRequest<UpgradeInfo> request = new ApiRequest<>(builder.build(), new
                VersionRequest(), callback);
        request.setShouldCache(false);
        ScreenshotApp.getRequestQueue().add(request);
    }

    /**
     * Registration that sends "True" as place_pro_order; registerWithoutPro sends "False" to the
     * same path.
     */
    public static void registerWithPro(String phoneNumber, String deviceId, String pinCode,
                                       EmptyCallback<JSONObject> callback) {
        doRegister(phoneNumber, deviceId, pinCode, "True", callback);
    }

    /**
     * Seven fields plus the added sign go out as request parameters, and proOrder is sent exactly
     * as given.
     */
    private static void doRegister(String phoneNumber, String deviceId, String pinCode,
                                   String proOrder, EmptyCallback<JSONObject> callback) {
        Uri.Builder builder = REGISTER_URL.buildUpon();
        String channel = ScreenshotApp.getChannel();
        Map<String, String> map = new TreeMap<>();
        map.put("phone_number", phoneNumber);
        map.put("device_id", deviceId);
        map.put("channel", TextUtils.isEmpty(channel) ? "default" : channel);
        map.put("version_code", String.valueOf(AppUtils.getVersionCode()));
        map.put("verify_code", pinCode);
        map.put("place_pro_order", proOrder);
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        sign(map);
        ApiRequest<JSONObject> request = new ApiRequest<>(builder.build(), new JsonRequest(),
                callback);
        request.setParams(map);
        request.setShouldCache(false);
        ScreenshotApp.getRequestQueue().add(request);
    }

    // Adds a "sign" entry: hash of the sorted key=value pairs followed by the app key, upper-cased.
    private static void sign(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        // Walks the keys in the map's iteration order, which is sorted only because every caller
        // passes a TreeMap. For {action=1, phone_number=P, timestamp=T} the text is
        // "action=1&phone_number=P&timestamp=T", followed directly by the app key with no
        // separator. A null value is appended as "null".
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
            if (iterator.hasNext()) {
                builder.append("&");
            }
        }
        builder.append(AppUtils.getAppKey());
        String secret = HashUtils.hash(builder.toString());
        // The result is stored in the same map, so a second call on one map would hash the first
        // "sign" entry too; each map is signed once.
        map.put("sign", secret.toUpperCase());
    }

    /**
     * Collects app and device details, signs them, then copies every entry, sign included, into
     * the URL as query parameters rather than form parameters. rn is included only when positive;
     * 0 or a negative value leaves it out of both the URL and the signed text.
     */
    public static void requestNativeAds(boolean isGoogleChannel, int rn, EmptyCallback<String> callback){
        Uri.Builder builder = NATIVE_ADS_URL.buildUpon();
        Map<String, String> params = new TreeMap<>();
        params.put("is_gp_chn", isGoogleChannel ? "True":"False");
        params.put("package_name", ScreenshotApp.getContext().getPackageName());
        params.put("version_code", String.valueOf(AppUtils.getVersionCode()));
        params.put("uid", DeviceUtils.getDeviceId());

        params.put("network", NetworkUtils.getNetworkType(ViewUtils.getContext()));
        DisplayMetrics metrics = ViewUtils.getDisplayMetrics();
        // Width and height in pixels joined by an underscore; for example, 1080 by 2340 gives
        // "1080_2340".
        params.put("resolution", metrics.widthPixels + "_" + metrics.heightPixels);

        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);

        if (rn > 0) {
            params.put("rn", String.valueOf(rn));
        }

        sign(params);

        // The TreeMap keeps the keys sorted, so the query lists parameters alphabetically, and
        // "sign" lands between "rn" and "uid" rather than at the end.
        for (String key : params.keySet()){
            builder.appendQueryParameter(key, params.get(key));
        }

        ApiRequest<String> request = new ApiRequest<>(builder.build(), new NativeAdsRequest(), callback);
        request.setShouldCache(false);
        ScreenshotApp.getRequestQueue().add(request);
    }

    /**
     * Like requestVersion but without the language parameter; ConfigRequest parses the reply into
     * an AnnouncementResponse.
     */
    public static void requestConfig(EmptyCallback<AnnouncementResponse> callback) {
        Uri.Builder builder = CONFIG_URL.buildUpon();
        String channel = ScreenshotApp.getChannel();
        builder.appendQueryParameter("channel", TextUtils.isEmpty(channel) ? "default" : channel)
                .appendQueryParameter("version_code", String.valueOf(AppUtils.getVersionCode()));
        ApiRequest<AnnouncementResponse> request = new ApiRequest<>(builder.build(), new
                ConfigRequest(), callback);
        request.setShouldCache(false);
        ScreenshotApp.getRequestQueue().add(request);
    }

    public static void registerWithoutPro(String phoneNumber, String deviceId, String pinCode,
                                          EmptyCallback<JSONObject> callback) {
        doRegister(phoneNumber, deviceId, pinCode, "False", callback);
    }
}

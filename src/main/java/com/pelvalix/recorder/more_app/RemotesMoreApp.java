/*
 * Parses the JSON array that AdsUtil keeps for more apps into MoreApp entries and lists their
 * names in a dialog. Parsing is all or nothing: text that isn't an array, or any entry without a
 * name or package, logs the error and shows no dialog. A tap on row i opens the store page for the
 * package of entry i.
 */
package com.pelvalix.recorder.more_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalix.recorder.AdsUtil;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the "more apps" list that the remote config stored (a JSON array of MoreApp entries), if
 * it stored one; a tap on an app opens its store page.
 */
public class RemotesMoreApp {

    public static void showMoreApp(final Activity activity) {
        // A null activity or no stored text returns before any parsing; the text is read again
        // from AdsUtil below.
        if (activity == null || TextUtils.isEmpty(AdsUtil.getDataMoreApp(activity))) {
            return;
        }
        final List<MoreApp> apps = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(AdsUtil.getDataMoreApp(activity));
            for (int i = 0; i < array.length(); i++) {
                JSONObject app = array.getJSONObject(i);
                apps.add(new MoreApp(app.getString("name"), app.getString("package")));
            }
        } catch (JSONException e) {
            Log.e("AppDebug", "more app: " + e.getMessage());
            return;
        }
        // names[i] mirrors apps.get(i), and the click handler relies on that to map a tapped row
        // to its package.
        String[] names = new String[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).getName();
        }
        // An empty JSON array still shows the dialog, with only its title and cancel button.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.more_apps)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + apps.get(which).getPackageName())));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}

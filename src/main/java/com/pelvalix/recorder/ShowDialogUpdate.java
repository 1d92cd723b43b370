/*
 * Shows a two-button update dialog only when ConfigFlurry allows it and its stored version_now is
 * non-empty and differs from the installed version name. The upgrade button opens the store page
 * for this package; the other button only closes the dialog.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenmeza.jbase.util.AppUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Suggests an update when the remote config's version_now differs from the installed version and
 * the remote config turned the suggestion on; "update" opens the app's store page.
 */
public class ShowDialogUpdate {

    public static void showDialogUpdate(final Activity activity) {
        String version = ConfigFlurry.getVersionNow(activity);
        // The comparison is of exact strings, so a remote "1.2" against an installed "1.2.0" still
        // counts as different and shows the dialog.
        if (!ConfigFlurry.isOpenDialogUpdate(activity) || TextUtils.isEmpty(version)
                || version.equals(AppUtils.getVersionName())) {
            return;
        }
        // update_message is filled with the remote version string, not the installed one.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(activity.getString(R.string.update_message, version))
                .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.upgrade_not_now, null)
                .show();
    }
}

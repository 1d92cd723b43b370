package com.pelvalix.recorder.videorecorder.screenshot.state;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What is shared (a text, or files of one MIME type) and the apps that take it. Files go out as
 * content Uris of the app's FileProvider (authority: package name + ".fileprovider").
 */
public class ShareManager {
    private final List<ResolveInfo> shareTargets = new ArrayList<>();
    private final ArrayList<String> files = new ArrayList<>();
    private String text;
    private String mimeType;
    /** How many targets the caller shows before its "more" cell. */
    private int maxCount;

    public ShareManager(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** The same list on every call; loadShareTargets refills it. */
    public List<ResolveInfo> getShareTargets() {
        return shareTargets;
    }

    /** With "text/plain" the first argument is the text itself. */
    public void setShareFile(String filePath, String mimeType) {
        List<String> paths = new ArrayList<>();
        paths.add(filePath);
        setShareFiles(paths, mimeType);
    }

    public void setShareFiles(List<String> paths, String mimeType) {
        this.mimeType = mimeType;
        files.clear();
        text = null;
        if ("text/plain".equals(mimeType) && paths.size() == 1) {
            text = paths.get(0);
        } else {
            files.addAll(paths);
        }
    }

    public void loadShareTargets(PackageManager packageManager) {
        shareTargets.clear();
        shareTargets.addAll(packageManager.queryIntentActivities(createIntent(null), 0));
    }

    /** Sends to the target at position; the label names it to the user only. */
    public void share(Context context, int position, String label) {
        ActivityInfo target = shareTargets.get(position).activityInfo;
        Intent intent = createIntent(context);
        intent.setComponent(new ComponentName(target.packageName, target.name));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Without a context the file Uris are left out: enough to find the targets. */
    private Intent createIntent(Context context) {
        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else if (context != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : files) {
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
            }
            if (files.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}

/*
 * Rotates a video by the amount chosen in a preview and writes the turned copy to a new file. The
 * rotation field is shared by the rotate button, which turns only the preview view, and the save
 * menu, which passes the same angle to the transcoder. A transcoder is made for each save and kept
 * in a field so that the progress dialog's cancel callback can stop it. Every PLVideoSaveListener
 * callback below does its work through runOnUiThread before it touches the dialog or starts
 * another screen.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.state.VideoInfoReader;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.io.IOException;

/**
 * Rotates a video and saves the result as a new video. Each tap on rotate turns the preview, a
 * frame of the video, 90 degrees clockwise; save writes a copy turned as much through the video
 * SDK's transcoder behind the progress dialog (cancel stops it and leaves no file), adds it to the
 * library and opens ShareActivity with type 2. Saving without a turn only says nothing changed.
 */
public class RotateVideoActivity extends BaseActivity implements View.OnClickListener, PLVideoSaveListener {

    /**
     * Taken from the "video_path" extra and checked to name an existing file in initViews. It is
     * then the source for the preview frame, the video info and the transcoder.
     */
    private String videoPath;
    private ImageView preview;
    /**
     * Degrees clockwise, always 0, 90, 180 or 270 because of the modulo in onClick. A value of 0
     * means there is nothing to save.
     */
    private int rotation;
    /**
     * Stays null until the first save, then points to the transcoder of the latest save.
     */
    private PLShortVideoTranscoder transcoder;
    private ProgressDialog progressDialog;

    /**
     * A negative requestCode starts the screen without a result; the source is attached to the
     * intent for the tracker.
     */
    public static void launch(Activity activity, String videoPath, int requestCode, String source) {
        Intent intent = new Intent(activity, RotateVideoActivity.class);
        intent.putExtra("video_path", videoPath);
        // Read back by readSource in initViews.
        ScreenshotApp.getInstance().getTracker().putSource(intent, source);
        // A negative request code starts it without waiting for a result.
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rotate_video;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.rotate_video);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        preview = findView(R.id.rotate_preview);
        findView(R.id.rotate).setOnClickListener(this);

        ScreenshotApp.getInstance().getTracker().readSource(getIntent());
        videoPath = getIntent().getStringExtra("video_path");
        // A bad path closes the screen and returns early, so no frame is read and no progress
        // dialog is built.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            ViewUtils.showToast(R.string.invalid_path);
            finish();
            return;
        }
        // The frame at or near time 0 becomes the still preview that the rotate button turns.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            preview.setImageBitmap(retriever.getFrameAtTime(0));
        } catch (RuntimeException e) {
            // An unreadable frame leaves the preview empty; the copy may still work.
        } finally {
            // Release runs on every path, whether or not the frame could be read; its IOException
            // is ignored because the preview is already set or given up.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        // A single dialog is built here and reused for every save.
        progressDialog = new ProgressDialog(this, R.string.rotating);
        progressDialog.setCancelCallback(new ActionCallback<Void>() {
            @Override
            public void onCancel() {
                // After cancelTranscode the transcoder reports through onSaveVideoCanceled, which
                // closes the dialog without writing a file.
                ScreenshotApp.getInstance().getTracker().trackCancel();
                transcoder.cancelTranscode();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Example: 270 + 90 = 360 gives 0, so four taps bring the video back to unchanged and save
        // will report nothing edited.
        rotation = (rotation + 90) % 360;
        // Only the view turns here; the file is untouched until save.
        preview.setRotation(rotation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (rotation == 0) {
            ViewUtils.showToast(R.string.video_has_edited_never);
            return true;
        }
        // The source's width, height and bitrate go to the transcoder together with the rotation.
        // The reader is released once transcode has been called.
        VideoInfoReader info = new VideoInfoReader(videoPath);
        progressDialog.show();
        // Each save writes to a fresh path from ScreenshotApp.newVideoPath.
        transcoder = new PLShortVideoTranscoder(getApplicationContext(), videoPath, ScreenshotApp.newVideoPath());
        transcoder.transcode(info.getWidth(), info.getHeight(), info.getBitrate(), rotation, this);
        info.release();
        return true;
    }

    @Override
    public void onSaveVideoSuccess(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // The new file is added to the app's list and scanned into the media store.
                // RESULT_OK then tells a caller that used startActivityForResult that a copy was
                // made.
                LocalVideoManager.getInstance().addVideo(path, true);
                FileUtils.scanFile(path);
                ShareActivity.start(RotateVideoActivity.this, path, 2);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onSaveVideoFailed(int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                ViewUtils.showToast(R.string.retry_later);
            }
        });
    }

    @Override
    public void onSaveVideoCanceled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onProgressUpdate(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }
}

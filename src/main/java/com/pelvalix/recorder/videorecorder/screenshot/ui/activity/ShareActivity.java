/*
 * Shows the result screen after an image or video is saved, with share targets and follow-up edit
 * actions. The "type" extra picks the layout: 32 shows an image preview, and any other value looks
 * the video up in LocalVideoManager, retrying until it appears, then builds edit buttons. Type 3
 * also shows size figures from a compression and offers to delete the file at "oldPath".
 * initContent hands sourcePath and mimeType to ShareView, and a rename later updates both the path
 * and ShareView. Clicks on the card icons, the image, and the items of the "more" popup all go
 * through one onClick.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ThreadMessenger;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.InputDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.ShareView;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by populateButtons from the video list; the rename branch reads and updates it, so it is
     * non-null once the video card is built.
     */
    LocalVideoManager.VideoItem recordInfo;
    private ShareView shareView;
    /**
     * The file shown and shared; a rename replaces it with the renamed file's path.
     */
    private String sourcePath;
    private TextView titleText;
    private int shareType;
    private TextView savedText;
    private PopupWindow morePopup;
    private String mimeType;

    public static void start(Activity ctx, String path, int type) {
        Intent intent = new Intent(ctx, ShareActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        ctx.startActivity(intent);
    }

    /**
     * Also passes oldPath, which initContent reads for type 3 to compare sizes and to delete the
     * source.
     */
    public static void start(Activity ctx, String oldPath, String path, int type) {
        Intent intent = new Intent(ctx, ShareActivity.class);
        intent.putExtra("oldPath", oldPath);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        ctx.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_share_picture;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.share);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void initViews() {
        setupToolbar();
        sourcePath = getIntent().getStringExtra("path");
        // A missing type falls back to 32, the image layout.
        shareType = getIntent().getIntExtra("type", 32);
        savedText = findView(R.id.tv_saved);
        savedText.setFocusable(true);
        savedText.setFocusableInTouchMode(true);
        savedText.requestFocus();
        LinearLayout container = findView(R.id.ll_want);
        mimeType = "image/*";
        // Type 32 is an image; every other type is a video
        if (shareType == 32) {
            container.setVisibility(View.GONE);
            findView(R.id.rl_video).setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.ic_p);
            imageView.setVisibility(View.VISIBLE);
            savedText.setText(R.string.edit_image_has_been_saved);
            DrawableTypeRequest<String> request = Glide.with(getApplicationContext()).load(sourcePath);
            // For GIFs Glide caches the source data on disk rather than a transformed result.
            if (sourcePath.toLowerCase().endsWith(".gif")) {
                request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            }
            request.into(imageView);
            imageView.setOnClickListener(this);
            initContent();
        } else {
            populateButtons(container);
        }
        initData();
    }

    /**
     * Extra lookups populateButtons makes while the video is not yet in LocalVideoManager.
     */
    private int retryCount = 3;

    private void populateButtons(final LinearLayout container) {
        recordInfo = LocalVideoManager.getInstance().findVideo(sourcePath);
        if (recordInfo == null) {
            // The post-decrement gives four lookups in all: counts 3, 2 and 1 each repost after
            // 300 ms, and a miss at 0 finishes the activity.
            if (retryCount-- > 0) {
                ThreadMessenger.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateButtons(container);
                    }
                }, 300);
            } else {
                finish();
            }
            return;
        }
        ImageView imageView = findViewById(R.id.ic);
        ((TextView) findViewById(R.id.tv_size)).setText(recordInfo.getSizeText());
        titleText = findView(R.id.tv_title);
        titleText.setText(recordInfo.getTitle());
        Glide.with(this).load(new File(recordInfo.getPath())).into(imageView);

        savedText.setText(R.string.edit_video_has_been_saved);
        mimeType = "video/*";

        findView(R.id.ic_play).setOnClickListener(this);
        findView(R.id.ic_rename).setOnClickListener(this);
        findView(R.id.ic_share).setOnClickListener(this);
        findView(R.id.ic_more).setOnClickListener(this);

        // Five options in fixed order: add audio, rotate, compress, edit, to GIF; an option's
        // index plus one is the shareType that removes it.
        List<ShareOption> options = new ArrayList<>();
        ShareOption option = new ShareOption();
        option.action = new Runnable() {
            @Override
            public void run() {
                AddAudioActivity.start(ShareActivity.this, sourcePath, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
            }
        };
        option.labelRes = R.string.add_audio;
        options.add(option);

        option = new ShareOption();
        option.action = new Runnable() {
            @Override
            public void run() {
                RotateVideoActivity.launch(ShareActivity.this, sourcePath, 0, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
            }
        };
        option.labelRes = R.string.rotate_video;
        options.add(option);

        option = new ShareOption();
        option.action = new Runnable() {
            @Override
            public void run() {
                VideoCompressActivity.start(ShareActivity.this, sourcePath, 0, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
            }
        };
        option.labelRes = R.string.compress_video;
        options.add(option);

        option = new ShareOption();
        option.action = new Runnable() {
            @Override
            public void run() {
                EditVideoActivity.startEditor(ShareActivity.this, sourcePath, 1, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
            }
        };
        option.labelRes = R.string.edit_video;
        options.add(option);

        option = new ShareOption();
        option.action = new Runnable() {
            @Override
            public void run() {
                VideoEditActivity.launch(ShareActivity.this, sourcePath, 0, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
            }
        };
        option.labelRes = R.string.to_gif;
        options.add(option);

        // The option for the edit just done is dropped: shareType 3 removes index 2, compress,
        // leaving four buttons, while type 6 keeps all five.
        if (shareType != 6) {
            options.remove(shareType - 1);
        }

        for (int i = 0; i < options.size(); i++) {
            final ShareOption shareOption = options.get(i);
            Button button = new Button(this);
            button.setText(shareOption.labelRes);
            button.setTextSize(14);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(R.drawable.selector_add_btn_bg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareOption.action.run();
                }
            });

            // Width 0 with weight 1 splits a row evenly between its buttons; odd indexes add a 16
            // dp start margin as the gap between the pair.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewUtils.dp2px(36));
            params.weight = 1;
            if (i % 2 != 0) {
                params.setMarginStart(ViewUtils.dp2px(16));
            }
            button.setLayoutParams(params);

            // Two buttons per row, rows start at the container's third child
            LinearLayout row = (LinearLayout) container.getChildAt(i / 2 + 2);
            // Rows stay hidden until a button lands in them; with five buttons, children 2 and 3
            // hold pairs and child 4 holds one button that fills its row.
            row.setVisibility(View.VISIBLE);
            row.addView(button);
        }

        initContent();
    }

    @Override
    protected void afterInit() {

    }

    protected void initData() {

    }

    private void initContent() {
        Action.setNativeAds(this);
        shareView = findViewById(R.id.shareView);
        final String oldPath = getIntent().getStringExtra("oldPath");
        // Type 3 compares the file at "oldPath" with the result at sourcePath.
        if (shareType == 3) {
            findView(R.id.rl_group).setVisibility(View.VISIBLE);
            oldSizeText = findView(R.id.tv_old_size);
            newSizeText = findView(R.id.tv_new_size);
            compressProgress = findView(R.id.pbar);

            long oldSize = new File(oldPath).length();
            long newSize = new File(sourcePath).length();
            savedText.setText(String.format(getString(R.string.compress_video_size), Formatter.formatFileSize(this, oldSize - newSize)));
            oldSizeText.setText(Formatter.formatFileSize(this, oldSize));
            newSizeText.setText(Formatter.formatFileSize(this, newSize));
            // Multiplying as float keeps the fraction before the cast: an old size of 50 MB and a
            // new one of 20 MB give progress 40 and a saved figure of 30 MB.
            compressProgress.setProgress((int) ((float) newSize * 100 / oldSize));
            findView(R.id.ic0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ConfirmDialog dialog = new ConfirmDialog(ShareActivity.this, R.string.delete_source_video);
                    dialog.setPositiveButton(R.string.dialog_confirm);
                    dialog.setCallback(new ActionCallback<Void>() {
                        @Override
                        public void onResult(Void v) {
                            LocalVideoManager.getInstance().deleteVideo(oldPath);
                            // After the delete the icon is hidden and made unclickable so the
                            // source cannot be deleted again.
                            view.setVisibility(View.INVISIBLE);
                            view.setClickable(false);
                            ViewUtils.showToast(R.string.delete_record_success);
                        }
                    });
                    dialog.show();
                }
            });
        }
        shareView.setActivity(this);
        shareView.setShareFile(sourcePath, mimeType);

    }

    @Override
    public void onClick(View v) {
        // Any click first closes the popup, so picking one of its items dismisses it before
        // acting.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
        switch (v.getId()) {
            case R.id.ic_play:
                VideoPreviewActivity.start(this, sourcePath);
                break;
            case R.id.ic_rename:
                // recordInfo is set only in the video layout, which is the only one that wires
                // ic_rename.
                InputDialog renameDialog = new InputDialog(this, recordInfo.getTitle());
                renameDialog.setCallback(new ActionCallback<String>() {
                    @Override
                    public void onResult(String name) {
                        LocalVideoManager.getInstance().renameItem(recordInfo, name);
                        // The card, its buttons and the share targets go on with the renamed file.
                        sourcePath = recordInfo.getPath();
                        titleText.setText(recordInfo.getTitle());
                        shareView.setShareFile(sourcePath, mimeType);
                        ViewUtils.showToast(R.string.dialog_rename_success);
                    }
                });
                renameDialog.show();
                break;
            case R.id.ic_share:
                if (shareView != null) {
                    shareView.showDialog();
                }
                break;

            case R.id.ic_more:
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                View moreView = ViewUtils.inflate(R.layout.layout_home_item_more_pupop);
                // The popup items route back into this same onClick.
                moreView.findViewById(R.id.home_item_add_audio).setOnClickListener(this);
                moreView.findViewById(R.id.home_item_compress_video).setOnClickListener(this);
                moreView.findViewById(R.id.home_item_to_gif).setOnClickListener(this);
                moreView.findViewById(R.id.home_item_rotate_video).setOnClickListener(this);
                morePopup = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A transparent background with outside touch enabled lets a tap outside close the
                // popup.
                morePopup.setBackgroundDrawable(new ColorDrawable(0));
                morePopup.setOutsideTouchable(true);
                morePopup.setFocusable(true);
                if (Build.VERSION.SDK_INT >= 22) {
                    morePopup.setAttachedInDecor(true);
                }
                PopupWindowCompat.setOverlapAnchor(morePopup, true);

                int[] loc = new int[2];
                int[] buttonLoc = new int[2];
                v.getLocationOnScreen(buttonLoc);
                int h = v.getHeight();
                int w = v.getWidth();
                int screenH = ViewUtils.getDisplayMetrics().heightPixels;
                int screenW = ViewUtils.getDisplayMetrics().widthPixels;

                moreView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int contentViewHeight = moreView.getMeasuredHeight();
                int contentViewWidth = moreView.getMeasuredWidth();
                // Not enough room below the anchor: show the popup above it
                boolean above = screenH - buttonLoc[1] - h < contentViewHeight;

                if (above) {
                    // This reduces to buttonLoc[0] + w - contentViewWidth, lining up the popup's
                    // right edge with the anchor's; loc[1] puts its bottom at the anchor's top,
                    // then fixed dp offsets shift it.
                    loc[0] = screenW - (screenW - buttonLoc[0] - w) - contentViewWidth;
                    loc[1] = buttonLoc[1] - contentViewHeight;
                    morePopup.showAtLocation(v, Gravity.TOP | Gravity.LEFT,
                            loc[0] + ViewUtils.dp2px(-7.5f),
                            loc[1] + ViewUtils.dp2px(47.5f));

                } else {

                    // With enough room below, it drops from the anchor, aligned to its right edge
                    // and raised 16 dp.
                    PopupWindowCompat.showAsDropDown(morePopup, v, 0, ViewUtils.dp2px(-16f), Gravity.TOP | Gravity.RIGHT);
                }
                break;
            case R.id.ic_p:
                ScreenshotPreviewActivity.startWithPath(this, sourcePath);
                break;
            case R.id.home_item_add_audio:
                AddAudioActivity.start(this, sourcePath, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
                break;
            case R.id.home_item_to_gif:
                VideoEditActivity.launch(this, sourcePath, 0, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
                break;

            case R.id.home_item_compress_video:
                VideoCompressActivity.start(this, sourcePath, -1, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
                break;
            case R.id.home_item_rotate_video:
                RotateVideoActivity.launch(this, sourcePath, -1, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Pairs a button label with the action the button runs.
     */
    private class ShareOption {
        Runnable action;
        int labelRes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only closes this screen; the item still goes on to the superclass.
        if (item.getItemId() == R.id.action_home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (PrefUtils.get("show_ad", true)) {
        }

    }

    /**
     * Set only for type 3 in initContent.
     */
    private TextView oldSizeText;
    private TextView newSizeText;
    private ProgressBar compressProgress;

}

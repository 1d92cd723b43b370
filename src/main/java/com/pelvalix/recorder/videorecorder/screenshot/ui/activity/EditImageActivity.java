/*
 * Lets the user edit an image that is decoded from the file path in the launching intent, using
 * three modes: crop, rotate/flip and mosaic. Each mode hides the plain image view and the toolbar
 * and shows its own editing view and action bar. Entering a mode loads the bitmap now shown in
 * originalImage. Confirming copies that mode's result back into originalImage and sets edited, so
 * modes chain: a rotation confirmed after a crop starts from the cropped bitmap. The edited flag
 * drives the exit prompt in finish and allows saving, which writes the current bitmap to a new
 * "_crop" file, opens the share screen and returns the path as the result.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.CropView;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.MosaicView;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.RotateImageView;
import com.welnedor.ss.adapter.EditActionListener;
import com.welnedor.ss.adapter.MosaicResAdapter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 编辑图片界面
 */
public class EditImageActivity extends BaseActivity implements View.OnClickListener, MosaicView.OnMosaicChangedListener {

    /**
     * Hidden while any edit mode is open and shown again when that mode's result is confirmed.
     */
    private Toolbar toolbar;

    /**
     * Source path read from the "imagePath" extra; the save step also derives the output file name
     * from it.
     */
    private String imagePath;
    private ImageView originalImage;
    private CropView cropView;
    private View cropActions;
    private View cropResetButton;
    private View cropButton;
    private View noRateButton;
    private View rate11;
    private View rate43;
    private View rate169;
    /**
     * The aspect-ratio option now marked selected, starting as noRateButton; selectRate compares
     * against it to ignore a second tap on the same option, and a crop reset sets it to the reset
     * button itself.
     */
    private View selectedRateView;
    private RotateImageView rotateView;
    private View rotateActions;
    private View rotateResetButton;
    private View rotateIcon;
    private View reversalLevelIcon;
    private View reversalVerticalIcon;
    private View rotateButton;
    private View cropSwitch;
    private View rotateSwitch;

    /**
     * Set to true only when a crop, rotate or mosaic result is confirmed into originalImage, and
     * never cleared in this class; it gates both the exit prompt and saving.
     */
    private boolean edited;
    private View mosaicSwitch;
    private View mosaicActions;
    private MosaicView mosaicView;
    private View mosaicResetButton;
    private View mosaicEraserButton;
    private RecyclerView mosaicList;
    private View mosaicSaveButton;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the intent can be started from a context that is not an
     * activity; the tracker source put here is read back by readSource in initViews.
     */
    public static Intent createIntent(Context context, String imagePath, String origin) {
        Intent intent = new Intent(context, EditImageActivity.class);
        ScreenshotApp.getInstance().getTracker().putSource(intent, origin);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("imagePath", imagePath);
        return intent;
    }

    /**
     * Request code 11; a successful save answers with RESULT_OK and the saved file path in the
     * "crop_path" extra.
     */
    public static void startForResult(Activity activity, String imagePath, String origin) {
        Intent intent = new Intent(activity, EditImageActivity.class);
        intent.putExtra("imagePath", imagePath);
        ScreenshotApp.getInstance().getTracker().putSource(intent, origin);
        activity.startActivityForResult(intent, 11);
    }

    /**
     * Moves the highlight only when CropView.setAspectRatio accepts the ratio. The callers pass 1
     * for 1:1, 0.75 (3/4) for 4:3, 0.5625 (9/16) for 16:9 and 0 for a free ratio. A fixed ratio
     * also marks cropResetButton selected, which is the condition the crop-reset branch of onClick
     * checks.
     */
    private void selectRate(View rate, float rateNum) {
        if (selectedRateView == rate) return;
        if (cropView.setAspectRatio(rateNum)) {
            selectedRateView.setSelected(false);
            selectedRateView = rate;
            selectedRateView.setSelected(true);
            noRateButton.setSelected(false);
            cropResetButton.setSelected(true);
        }
    }


    /**
     * The navigation icon calls the overridden finish(), so leaving this way also prompts when
     * there are edits; the listener is set only when an action bar exists.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }


    /**
     * Returns null when originalImage has no drawable or a drawable that is not a BitmapDrawable,
     * for example after decodeFile failed. Each mode entry and the save step start from this
     * bitmap.
     */
    private Bitmap getCurrentBitmap() {
        Drawable drawable = originalImage.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Callback from MosaicView: the save button's selected state follows whether strokes exist,
     * and the reset button takes the value of noStrokes; the reset branch in onClick runs only
     * while that button is selected.
     */
    @Override
    public void onStrokesChanged(boolean noStrokes) {
        mosaicResetButton.setSelected(noStrokes);
        mosaicSaveButton.setSelected(!noStrokes);
    }

    /**
     * Every exit that goes through finish() asks for confirmation once edited is set. Paths that
     * must close without the prompt call super.finish() directly.
     */
    @Override
    public void finish() {
        if (edited) {
            //如果图片有被编辑,提示后关闭
            ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.sure_exit_edit_image);
            confirmDialog.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditImageActivity.super.finish();
                }
            });
            confirmDialog.setNegativeButton(android.R.string.cancel, null);
            confirmDialog.show();
        } else {
            super.finish();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_image;
    }

    @Override
    protected void initViews() {

        Action.setBanner(this);
        initToolbar();

        originalImage = findView(R.id.original_image);

        cropView = findView(R.id.cropView);
        cropActions = findView(R.id.ll_crop_actions);
        cropResetButton = findView(R.id.btn_crop_reset);
        cropButton = findView(R.id.btn_crop);
        noRateButton = findView(R.id.ll_no_rate);
        rate11 = findView(R.id.ll_rate_1_1);
        rate43 = findView(R.id.ll_rate_4_3);
        rate169 = findView(R.id.ll_rate_16_9);
        rotateView = findView(R.id.rotateView);
        rotateActions = findView(R.id.ll_rotate_actions);
        rotateResetButton = findView(R.id.btn_rotate_reset);
        rotateIcon = findView(R.id.ic_rotate);
        reversalLevelIcon = findView(R.id.ic_reversal_level);
        reversalVerticalIcon = findView(R.id.ic_reversal_vertical);
        rotateButton = findView(R.id.btn_rotate);

        cropSwitch = findView(R.id.ll_switch_crop);
        rotateSwitch = findView(R.id.ll_switch_rotate);
        mosaicSwitch = findView(R.id.ll_switch_mosaic);

        mosaicActions = findView(R.id.ll_mosaic_actions);
        mosaicView = findView(R.id.mosaic_view);
        mosaicResetButton = findView(R.id.btn_mosaic_reset);
        mosaicEraserButton = findView(R.id.btn_mosaic_eraser);
        mosaicSaveButton = findView(R.id.btn_mosaic_save);
        // Horizontal strip of mosaic brushes; the first adapter item is applied as the brush
        // before the user taps any cell.
        mosaicList = findViewById(R.id.mosaic_list);
        mosaicList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        MosaicResAdapter adapter = new MosaicResAdapter(this);
        mosaicView.setMosaicRes(adapter.getItem(0));
        // Picking a brush also leaves eraser mode, so the next stroke paints with the chosen
        // resource.
        adapter.setListener(new EditActionListener() {

            @Override
            public void onItemClick(View cell, int position) {
                mosaicView.setMode(MosaicView.Mode.PAINT);
                mosaicEraserButton.setSelected(false);
                mosaicView.setMosaicRes(adapter.getItem(position));
            }
        });
        mosaicList.setAdapter(adapter);
        mosaicView.setUseMeasuredSize(false);
        mosaicView.setOnMosaicChangedListener(this);
        mosaicResetButton.setOnClickListener(this);
        mosaicEraserButton.setOnClickListener(this);
        mosaicSaveButton.setOnClickListener(this);
        mosaicSwitch.setOnClickListener(this);

        cropSwitch.setOnClickListener(this);
        rotateSwitch.setOnClickListener(this);

        cropResetButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        noRateButton.setOnClickListener(this);
        rate11.setOnClickListener(this);
        rate43.setOnClickListener(this);
        rate169.setOnClickListener(this);
        rotateResetButton.setOnClickListener(this);
        rotateIcon.setOnClickListener(this);
        reversalLevelIcon.setOnClickListener(this);
        reversalVerticalIcon.setOnClickListener(this);
        rotateButton.setOnClickListener(this);

        // Free ratio starts selected, matching selectedRateView, so a first tap on "no rate" is
        // ignored by selectRate.
        noRateButton.setSelected(true);
        selectedRateView = noRateButton;
        ScreenshotApp app = ScreenshotApp.getInstance();
        app.getTracker().readSource(getIntent());
        imagePath = getIntent().getStringExtra("imagePath");
        // A missing or empty path closes at once through super.finish(); edited is still false
        // here, so no prompt could apply.
        if (TextUtils.isEmpty(imagePath)) {
            super.finish();
        } else {
            // decodeFile returns null for an unreadable file; the image view then stays empty, and
            // the save step finds no bitmap and only closes.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            originalImage.setImageBitmap(bitmap);

        }

    }


    @Override
    protected void initData() {

    }

    @Override
    protected void releaseData() {

    }

    /**
     * Single handler for every button, dispatched by view id. Switching modes hides the other
     * modes' views without writing their results back, so any edit not confirmed with its own
     * button is dropped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Runs only after a fixed ratio marked the reset button selected. It restores the free
            // ratio, clears every ratio highlight and points selectedRateView at the reset button,
            // so a later tap on any ratio, including "no rate", is not treated as a repeat.
            case R.id.btn_crop_reset:
                if (cropResetButton.isSelected()) {
                    noRateButton.setSelected(true);
                    cropView.setAspectRatio(0);
                    rate11.setSelected(false);
                    rate43.setSelected(false);
                    rate169.setSelected(false);
                    cropResetButton.setSelected(false);
                    selectedRateView = v;
                }
                break;
            // crop() is applied before the crop view's bitmap is read, so originalImage receives
            // the cropped image; the crop view then closes and edited is set.
            case R.id.btn_crop:
                cropView.crop();
                originalImage.setImageBitmap(cropView.getImageBitmap());
                cropView.setVisibility(View.GONE);
                cropActions.setVisibility(View.GONE);
                originalImage.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                cropSwitch.setSelected(false);
                edited = true;
                break;
            case R.id.ll_rate_1_1:
                selectRate(v, 1);
                break;
            case R.id.ll_rate_4_3:
                selectRate(v, 0.75f);
                break;
            case R.id.ll_rate_16_9:
                selectRate(v, 0.5625f);
                break;
            // The reset button is cleared first because selectRate would otherwise mark it
            // selected again; if "no rate" is already selected, selectRate returns without
            // changing anything.
            case R.id.ll_no_rate:
                cropResetButton.setSelected(false);
                selectRate(v, 0);
                break;
            // Acts only when the crop view is hidden, so repeated taps do not reload it. The
            // cached drawable is released before the current bitmap, which may already be rotated
            // or mosaicked, is loaded.
            case R.id.ll_switch_crop:
                if (cropView.getVisibility() == View.GONE) {
                    toolbar.setVisibility(View.GONE);
                    originalImage.setVisibility(View.GONE);
                    cropView.setVisibility(View.VISIBLE);
                    cropActions.setVisibility(View.VISIBLE);
                    rotateView.setVisibility(View.GONE);
                    rotateActions.setVisibility(View.GONE);
                    cropSwitch.setSelected(true);
                    rotateSwitch.setSelected(false);
                    rotateResetButton.setSelected(false);


                    mosaicSwitch.setSelected(false);
                    mosaicResetButton.setSelected(false);
                    cropView.releaseCachedDrawable();
                    cropView.setImageBitmap(getCurrentBitmap());
                    mosaicActions.setVisibility(View.GONE);
                    mosaicView.setVisibility(View.GONE);
                }
                break;
            // Same pattern as the crop switch: loads the current bitmap into the rotate view and
            // hides the crop and mosaic controls.
            case R.id.ll_switch_rotate:
                if (rotateView.getVisibility() == View.GONE) {
                    toolbar.setVisibility(View.GONE);
                    originalImage.setVisibility(View.GONE);
                    rotateView.setVisibility(View.VISIBLE);
                    rotateActions.setVisibility(View.VISIBLE);
                    cropView.setVisibility(View.GONE);
                    cropActions.setVisibility(View.GONE);
                    rotateSwitch.setSelected(true);
                    cropSwitch.setSelected(false);
                    cropResetButton.setSelected(false);

                    mosaicSwitch.setSelected(false);
                    mosaicResetButton.setSelected(false);
                    rotateView.setImageBitmap(getCurrentBitmap());
                    mosaicActions.setVisibility(View.GONE);
                    mosaicView.setVisibility(View.GONE);
                }
                break;
            // The reset branch runs only after a rotate or flip has marked the reset button
            // selected, and it clears that mark again.
            case R.id.btn_rotate_reset:
                if (rotateResetButton.isSelected()) {
                    rotateView.reset();
                    rotateResetButton.setSelected(false);
                }

                break;
            // Each tap adds a further 90 degrees; this and both flips mark the reset button
            // selected so the rotate reset can run.
            case R.id.ic_rotate:
                rotateResetButton.setSelected(true);
                rotateView.rotate(90.0F);
                break;
            case R.id.ic_reversal_level:
                rotateResetButton.setSelected(true);
                rotateView.flip(0);
                break;
            case R.id.ic_reversal_vertical:
                rotateResetButton.setSelected(true);
                rotateView.flip(1);
                break;
            // Unlike crop, no separate apply call is needed: the rotate view's bitmap already
            // holds the rotation and flips.
            case R.id.btn_rotate:

                originalImage.setImageBitmap(rotateView.getImageBitmap());
                rotateView.setVisibility(View.GONE);
                rotateActions.setVisibility(View.GONE);
                originalImage.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                rotateSwitch.setSelected(false);
                edited = true;
                break;
            // Each entry resets all mosaic buttons and starts in paint mode, whatever state the
            // previous visit left.
            case R.id.ll_switch_mosaic:
                if (mosaicView.getVisibility() == View.GONE) {
                    toolbar.setVisibility(View.GONE);
                    originalImage.setVisibility(View.GONE);
                    rotateView.setVisibility(View.GONE);
                    rotateActions.setVisibility(View.GONE);
                    cropView.setVisibility(View.GONE);
                    cropActions.setVisibility(View.GONE);
                    mosaicView.setVisibility(View.VISIBLE);
                    mosaicView.setImageBitmap(getCurrentBitmap());
                    mosaicActions.setVisibility(View.VISIBLE);
                    cropSwitch.setSelected(false);
                    rotateSwitch.setSelected(false);
                    rotateResetButton.setSelected(false);
                    mosaicSwitch.setSelected(true);
                    mosaicResetButton.setSelected(false);
                    mosaicSaveButton.setSelected(false);
                    mosaicEraserButton.setSelected(false);
                    mosaicView.setMode(MosaicView.Mode.PAINT);
                }
                break;
            // Clearing the strokes also returns to paint mode and clears the eraser highlight.
            case R.id.btn_mosaic_reset:
                if (mosaicResetButton.isSelected()) {
                    mosaicView.clearStrokes();
                    mosaicView.setMode(MosaicView.Mode.PAINT);
                    mosaicEraserButton.setSelected(false);
                }
                break;
            // Eraser mode is entered only when there is something to erase; otherwise the tap does
            // nothing.
            case R.id.btn_mosaic_eraser:
                if (mosaicView.hasStrokes()) {
                    mosaicView.setMode(MosaicView.Mode.ERASER);
                    mosaicEraserButton.setSelected(true);
                }
                break;
            // Copies the mosaicked bitmap into originalImage and closes the mosaic view, marking
            // the image edited.
            case R.id.btn_mosaic_save:
                mosaicView.setVisibility(View.GONE);
                mosaicActions.setVisibility(View.GONE);
                originalImage.setVisibility(View.VISIBLE);
                originalImage.setImageBitmap(mosaicView.getImageBitmap());
                toolbar.setVisibility(View.VISIBLE);
                mosaicSwitch.setSelected(false);
                edited = true;
                break;

        }

    }

    /**
     * onOptionsItemSelected does not check which item was chosen, so any item from this menu runs
     * the save flow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Saving an unedited image is refused with a toast, and the screen stays open.
        if (!edited) {
            ViewUtils.showToast(R.string.had_edit_never);
            return true;
        }
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap != null) {
            try {
                // Output name example: "/a/shot.png" becomes "/a/shot_<millis>_crop.png". Saving
                // again from "/a/shot_123_crop.png" strips "_crop" and the part after the last
                // underscore, giving "/a/shot_<new millis>_crop.png", so timestamps do not pile
                // up. With no dot after the first character, or a "_crop" name with no earlier
                // underscore, cropPath stays imagePath and the source file is overwritten.
                String cropPath = imagePath;
                int dotIndex = imagePath.lastIndexOf(".");
                if (dotIndex > 0) {
                    String suf = imagePath.substring(dotIndex);
                    String name = imagePath.substring(0, dotIndex);
                    if (name.endsWith("_crop")) {
                        String temp = name.substring(0, name.length() - 5);
                        int underscoreIndex = temp.lastIndexOf("_");
                        if (underscoreIndex > 0)
                            cropPath = temp.substring(0, underscoreIndex) + "_" + System.currentTimeMillis() + "_crop" + suf;
                    } else {
                        cropPath = name + "_" + System.currentTimeMillis() + "_crop" + suf;
                    }
                }
                FileOutputStream fileOutputStream = new FileOutputStream(cropPath);
                // The bitmap is always written as JPEG at quality 80, whatever suffix the path
                // has; a false result is turned into an IOException after the stream is closed, so
                // it takes the catch branch.
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                if (!written) {
                    throw new IOException(cropPath);
                }
                // The launching intent is reused as the result data, so "crop_path" is returned
                // together with the original extras.
                Intent intent = getIntent();
                intent.putExtra("crop_path", cropPath);


                ImageRepository.getInstance().addImage(cropPath, true);
                // Opens the share screen for the saved file; the result is set before
                // super.finish() below, which is what delivers it to a caller that used
                // startForResult.
                ShareActivity.start(this, cropPath, 32);
                setResult(Activity.RESULT_OK, intent);
                FileUtils.scanFile(cropPath);

            } catch (Exception e) {
                // Nothing was saved: the screen stays with its edits, so the user can try again.
                ViewUtils.showToast(R.string.retry_later);
                return true;
            }

        }
        // super.finish() skips the exit prompt. It is reached once the file is written, or with no
        // bitmap to write.
        super.finish();
        return true;
    }
}

/*
 * Lets the user choose the floating button's image and its transparency, and shows a preview of
 * both. Tapping the custom image starts a chain of activity results: the pick returns under code
 * 2, which starts a crop into a temp JPEG; the crop returns under code 3, which rounds the image,
 * saves it as a PNG and stores its path under "float_window_bg". The seek bar maps its progress to
 * an alpha between 55/255 and 1, stored under "float_window_alpha". On destroy the floating window
 * is refreshed so it picks up whatever was changed here.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FloatWindowSettingsActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{

    /** 加减进度单位 */
    private int step = 1;
    /** 临时图片绝对路径 */
    private String tempImagePath;
    /** 保存的图片的绝对路径 */
    private String floatWindowImagePath;
    /** 预览悬浮球 */
    private ImageView previewImage;
    /** 自定义图片 */
    private ImageView customizeImage;
    /** 透明滑块 */
    private SeekBar seekBar;


    @Override
    protected void initViews() {
        initTitleBar();
        findView(R.id.float_window_default).setOnClickListener(this);
        customizeImage = findView(R.id.float_window_customize);
        previewImage = findView(R.id.float_window_settings_preview);
        findView(R.id.progress_down).setOnClickListener(this);
        findView(R.id.progress_up).setOnClickListener(this);
        seekBar = findView(R.id.seek_bar_picture);
        seekBar.setOnSeekBarChangeListener(this);
        customizeImage.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Both paths must be set before a pick result arrives, because request codes 2 and 3 write
        // to and read from them.
        tempImagePath = getExternalCacheDir() + "/temp.jpg";
        floatWindowImagePath = getFilesDir() + "/float_window.png";
    }

    @Override
    protected void afterInit() {
        float alpha = PrefUtils.get("float_window_alpha", 1f);
        previewImage.setAlpha(alpha);
        // Inverse of the mapping in onProgressChanged: the default alpha 1 gives (255 - 55) / 200
        // = 1, which is full progress. The listener is already attached, so a change of progress
        // here also runs onProgressChanged and writes back the truncated value.
        seekBar.setProgress((int) ((alpha * 255 - 55) / 200 * seekBar.getMax()));
        String imgPath = PrefUtils.get("float_window_bg", "");
        // Both image views take the default drawable's intrinsic size, so a custom image shows at
        // the same size as the default.
        ViewGroup.LayoutParams cLp = customizeImage.getLayoutParams();
        Drawable defaultImage = getDrawable(R.drawable.ic_float_window_default);
        cLp.width = defaultImage.getIntrinsicWidth();
        cLp.height = defaultImage.getIntrinsicHeight();
        customizeImage.setLayoutParams(cLp);
        ViewGroup.LayoutParams pLp = previewImage.getLayoutParams();
        pLp.width = defaultImage.getIntrinsicWidth();
        pLp.height = defaultImage.getIntrinsicHeight();
        previewImage.setLayoutParams(pLp);
        // An empty stored path means no custom image was saved, so the stock pictures are shown.
        if(!TextUtils.isEmpty(imgPath)) {
            Drawable drawable = Drawable.createFromPath(imgPath);
            customizeImage.setImageDrawable(drawable);
            previewImage.setImageDrawable(drawable);
        } else {
            customizeImage.setImageResource(R.drawable.ic_float_window_customize);
            previewImage.setImageDrawable(defaultImage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2 : // 裁剪图片
                    Drawable drawable = getDrawable(R.drawable.ic_float_window_default);
                    // Crops the picked image to a 1:1 area the size of the default drawable and
                    // writes it as a JPEG to the temp path. The final 3 is the request code
                    // handled by the next case.
                    RecorderUtils.cropImage(this, data.getData(), "image/*",
                            tempImagePath,1, 1,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.CompressFormat.JPEG, 3);
                    break;
                case 3 : // 读取文件
                    // Reads back the cropped temp file, rounds it and saves it as a full-quality
                    // PNG in internal storage. The preference and the views change only if the
                    // output file could be opened.
                    Bitmap circleBitmap = RecorderUtils.getRoundBitmap(BitmapFactory.decodeFile(tempImagePath));
                    try {
                        circleBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(floatWindowImagePath));
                        PrefUtils.put("float_window_bg", floatWindowImagePath);
                        customizeImage.setImageBitmap(circleBitmap);
                        previewImage.setImageBitmap(circleBitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.progress_down:
                // Moves by one step; SeekBar clamps the value to 0..max, and the change runs
                // onProgressChanged, which stores the new alpha.
                seekBar.setProgress(seekBar.getProgress() - step);
                break;
            case R.id.progress_up:
                seekBar.setProgress(seekBar.getProgress() + step);
                break;
            case R.id.float_window_customize:
                // Request code 2 sends the picked image to the crop case in onActivityResult.
                RecorderUtils.pickImage(this, "image/*", 2);
                break;
            case R.id.float_window_default:
                previewImage.setImageResource(R.drawable.ic_float_window_default);
                customizeImage.setImageResource(R.drawable.ic_float_window_customize);
                // Without the stored path, afterInit and the floating window fall back to the
                // default image.
                PrefUtils.remove("float_window_bg");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        //刷新一次悬浮球
        FloatWindowManager.getInstance().refreshCenterView(true);
        super.onDestroy();
    }

    private void initTitleBar() {
        findView(R.id.title_bar_back).setOnClickListener(this);
        findView(R.id.title_bar_right).setVisibility(View.GONE);
        ((TextView)findView(R.id.title_bar_title)).setText(R.string.settings_float_window_title);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_float_window_settings;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress linearly onto alpha 55/255..1, so the button never becomes fully
        // transparent. For example, progress 0 gives about 0.216, half of max gives 155/255 ≈
        // 0.608 and max gives 1. Every change is stored, including those made in code.
        float alpha = (((float)progress / this.seekBar.getMax()) * 200f + 55f) / 255f;
        PrefUtils.put("float_window_alpha", alpha);
        previewImage.setAlpha(alpha);
    }

    /**
     * Left empty because the alpha is already stored on every progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

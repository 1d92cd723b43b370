/*
 * Lets the user edit and preview the recording watermark, then persists the result through
 * WatermarkHelper. initData loads a text watermark model, a picture watermark model, a watermark
 * type and a stored value. It then builds a draggable preview view for each model inside its
 * WatermarkView container and shows the panels that match the type. Seek bars, switches, dialogs
 * and the image picker change the two model objects in place, and each handler mirrors the change
 * onto the preview views. initData relies on the views found in initViews. saveSettings copies the
 * previews' current margins back into the models and saves models, type and value together, from
 * both the toolbar's up button and back.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.WatermarkHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.PictureWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.TextWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.OptionsDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.WatermarkView;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.colorpicker.ColorPickerDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.colorpicker.ColorPickerListener;

import java.io.File;

/**
 * 管理水印设置页
 */

public class WatermarkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Loaded in initData and edited in place by the text dialog, the color picker, the text seek
     * bar and the text switch; saveSettings persists it.
     */
    private TextWatermark textWatermark;
    /**
     * Its type is set to 0 by the logo option and to 1 with a path by onActivityResult;
     * setupPictureWatermark rebuilds the preview from it.
     */
    private PictureWatermark pictureWatermark;
    private View textItem;
    private View colorItem;
    private View selectPictureItem;
    private AppCompatSeekBar textSeekBar;
    private AppCompatSeekBar pictureSeekBar;
    private SwitchCompat textSwitch;
    private SwitchCompat pictureSwitch;
    private TextView watermarkNameText;

    /**
     * Created in code by setupTextWatermark rather than found in the layout; both the preview text
     * and the saved text margins come from this view.
     */
    private TextView watermarkText;
    private WatermarkView textWaterView;
    private WatermarkView pictureWaterView;
    /**
     * Replaced by a new ImageView on every setupPictureWatermark call, so handlers must read this
     * field rather than keep an older reference.
     */
    private ImageView pictureView;
    /**
     * Built once on first use and then reused, so its EditText keeps whatever was typed last
     * rather than being reseeded from textWatermark.
     */
    private AlertDialog textDialog;
    private ColorPickerDialog colorPickerDialog;
    private OptionsDialog pictureDialog;
    private View textGroup;
    private View pictureGroup;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, WatermarkActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void setWindowFlags() {
        // Applies fullscreen to the window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_watermark;
    }

    @Override
    protected void initViews() {
        // The toolbar is set up first so its up button, which saves the settings, is wired before
        // any other view.
        setupToolbar();

        textItem = findView(R.id.watermark_ll_text);
        colorItem = findView(R.id.watermark_ll_color);
        watermarkNameText = findView(R.id.watermark_tv_watername);
        textSeekBar = findView(R.id.seek_bar_text);
        textSwitch = findView(R.id.watermark_switch_text);
        textGroup = findView(R.id.watermark_ll_text_group);
        textWaterView = findView(R.id.text_waterview);

        selectPictureItem = findView(R.id.watermark_ll_select_picture);
        pictureSeekBar = findView(R.id.seek_bar_picture);
        pictureSwitch = findView(R.id.watermark_switch_picture);
        pictureGroup = findView(R.id.watermark_ll_picture_group);
        pictureWaterView = findView(R.id.picture_waterview);

        // The watermark type row is wired separately below; onClick tells all four sources apart
        // by view id.
        textItem.setOnClickListener(this);
        colorItem.setOnClickListener(this);
        selectPictureItem.setOnClickListener(this);

        advanceGroup = findViewById(R.id.watermark_advance_group);
        normalGroup = findViewById(R.id.watermark_normal_group);

        watermarkTypeText = findViewById(R.id.tv_watermark_type);
        normalEdit = findViewById(R.id.watermark_normal_edit);
        valueEdit = findViewById(R.id.et_watermark_value);
        valueText = findViewById(R.id.tv_watermark_value);

        findViewById(R.id.watermark_type_group).setOnClickListener(this);
    }

    private View advanceGroup;
    private View normalGroup;
    private TextView watermarkTypeText;
    private View normalEdit;
    private EditText valueEdit;
    private TextView valueText;
    private AlertDialog typeDialog;
    /**
     * Current type code: read from WatermarkHelper in initData, changed only through the type
     * dialog, saved by saveSettings.
     */
    private int watermarkType;

    @Override
    protected void initData() {
        // The models must be loaded before the setup methods, because those methods read size,
        // colors, margins and enabled state from them.
        textWatermark = WatermarkHelper.getTextWatermark();
        pictureWatermark = WatermarkHelper.getPictureWatermark();

        setupTextWatermark();
        setupPictureWatermark();

        watermarkType = WatermarkHelper.getWatermarkType();
        // The stored value is set before the watcher is attached, so this initial setText does not
        // call showWatermarkText.
        valueEdit.setText(WatermarkHelper.getWatermarkValue(watermarkType));
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to the value field updates both the draggable preview text and
                // valueText at once.
                showWatermarkText(s.toString());
            }
        });

        // Applies the panel visibility for the loaded type; setupTextWatermark has already created
        // watermarkText, which showWatermarkText needs.
        refreshWatermarkType();
    }

    /**
     * Switches panels by type code. Types 0, 3 and 5 show the normal group and hide both draggable
     * previews. Type 0 shows only the stored value. Type 3 also shows the edit field. Type 5 hides
     * both. Type 6 shows the advanced group and both previews. Any other code leaves the
     * visibility from the previous type untouched.
     */
    private void refreshWatermarkType() {
        String value;
        switch (watermarkType) {
            case 0:
                advanceGroup.setVisibility(View.GONE);
                textWaterView.setVisibility(View.GONE);
                pictureWaterView.setVisibility(View.GONE);
                normalGroup.setVisibility(View.VISIBLE);
                normalEdit.setVisibility(View.GONE);
                valueText.setVisibility(View.VISIBLE);
                // Type 0 reads its value from WatermarkHelper and not from the edit field, so text
                // typed under type 3 does not appear here.
                value = WatermarkHelper.getWatermarkValue(watermarkType);
                showWatermarkText(value);
                break;
            case 3:
                advanceGroup.setVisibility(View.GONE);
                textWaterView.setVisibility(View.GONE);
                pictureWaterView.setVisibility(View.GONE);
                normalGroup.setVisibility(View.VISIBLE);
                normalEdit.setVisibility(View.VISIBLE);
                valueText.setVisibility(View.VISIBLE);
                // Uses the live edit-field text, so text typed but not yet saved is shown.
                value = valueEdit.getText().toString();
                showWatermarkText(value);
                break;
            case 5:
                advanceGroup.setVisibility(View.GONE);
                textWaterView.setVisibility(View.GONE);
                pictureWaterView.setVisibility(View.GONE);
                normalGroup.setVisibility(View.VISIBLE);
                normalEdit.setVisibility(View.GONE);
                valueText.setVisibility(View.GONE);
                break;
            case 6:
                advanceGroup.setVisibility(View.VISIBLE);
                textWaterView.setVisibility(View.VISIBLE);
                pictureWaterView.setVisibility(View.VISIBLE);
                normalGroup.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The type label is updated for every code, including ones that match no case above.
        watermarkTypeText.setText(WatermarkHelper.getTypeLabelRes(watermarkType));
    }

    @Override
    protected void onLayoutReady() {

    }

    /**
     * The TextView is added to the container before its layout params are read, so the cast to
     * RelativeLayout.LayoutParams below depends on the params that addDraggableView gives it.
     */
    private void setupTextWatermark() {
        watermarkText = new TextView(this);
        textWaterView.addDraggableView(watermarkText);
        watermarkText.setBackgroundResource(R.drawable.shape_watermark_bg);
        watermarkText.setSingleLine();
        ((GradientDrawable) watermarkText.getBackground()).setColor(textWatermark.getBackgroundColor());
        watermarkText.setTextColor(textWatermark.getTextColor());
        // The model's size is applied as raw pixels, not scaled sp.
        watermarkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textWatermark.getTextSize());
        showWatermarkText(textWatermark.getText());
        // Only horizontal padding comes from the model; top and bottom keep the padding the
        // background already gave.
        watermarkText.setPadding(textWatermark.getHorizontalPadding(), watermarkText.getPaddingTop(), textWatermark.getHorizontalPadding(), watermarkText.getPaddingBottom());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermarkText.getLayoutParams();
        // Restores the right and bottom margins that saveSettings later reads back from this view.
        params.bottomMargin = textWatermark.getBottomMargin();
        params.rightMargin = textWatermark.getRightMargin();
        watermarkText.setLayoutParams(params);

        // Visibility is set again here because showWatermarkText above may have made the view
        // INVISIBLE on empty text.
        if (textWatermark.isEnabled()) {
            watermarkText.setVisibility(View.VISIBLE);
        } else {
            watermarkText.setVisibility(View.GONE);
        }

        // Progress is set before the listener is attached, and the listener also ignores changes
        // that are not from the user.
        textSeekBar.setProgress(textWatermark.getProgress());
        textSeekBar.setOnSeekBarChangeListener(seekBarListener);
        textSwitch.setChecked(textWatermark.isEnabled());
        textSwitch.setOnCheckedChangeListener(checkedListener);
        // setChecked ran before the listener was attached and so notified no one; calling the
        // listener by hand applies the initial alpha, clickability and preview visibility.
        checkedListener.onCheckedChanged(textSwitch, textWatermark.isEnabled());
    }

    /**
     * Runs at startup and again whenever the picture source changes; removeAllViews drops the
     * previous ImageView so the container holds only one picture preview.
     */
    private void setupPictureWatermark() {
        pictureView = new ImageView(this);
        pictureWaterView.removeAllViews();
        pictureWaterView.addDraggableView(pictureView);
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        pictureView.setImageBitmap(pictureWatermark.getBitmap());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
        // Size and margins come from the saved model; the seek bar later overrides width and
        // height with getWidth and getHeight.
        params.width = pictureWatermark.getLayoutWidth();
        params.height = pictureWatermark.getLayoutHeight();
        params.bottomMargin = pictureWatermark.getBottomMargin();
        params.rightMargin = pictureWatermark.getRightMargin();
        pictureView.setLayoutParams(params);

        if (pictureWatermark.isEnabled()) {
            pictureView.setVisibility(View.VISIBLE);
        } else {
            pictureView.setVisibility(View.GONE);
        }

        // Same order as the text side: progress, then listener, then a manual call to apply the
        // switch state to the group.
        pictureSeekBar.setProgress(pictureWatermark.getProgress());
        pictureSeekBar.setOnSeekBarChangeListener(seekBarListener);
        pictureSwitch.setChecked(pictureWatermark.isEnabled());
        pictureSwitch.setOnCheckedChangeListener(checkedListener);
        checkedListener.onCheckedChanged(pictureSwitch, pictureWatermark.isEnabled());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.watermark);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves before finishing, so leaving by the up arrow keeps the edits.
                    saveSettings();
                    finish();
                }
            });
        }
    }

    /**
     * Shared by both seek bars; any bar other than textSeekBar is treated as the picture bar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skips programmatic changes, such as setProgress during setup.
            if (!fromUser) {
                return;
            }

            if (seekBar == textSeekBar) {
                // The model maps progress to a text size and stores it, and the preview then
                // copies the size and padding from the model.
                textWatermark.setTextSize(textWatermark.getTextSizeForProgress(progress));
                watermarkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textWatermark.getTextSize());
                watermarkText.setPadding(textWatermark.getHorizontalPadding(), watermarkText.getPaddingTop(), textWatermark.getHorizontalPadding(), watermarkText.getPaddingBottom());

                // Reapplies the text so that the truncation from getVisibleLength is recomputed
                // after the size change.
                showWatermarkText(textWatermark.getText());
            } else {
                // Only the model gets the clamped value, and the thumb stays where it was dragged.
                // For example, with a minimum of 20, dragging to 5 stores 20.
                if (progress < pictureWatermark.getMinProgress()) {
                    progress = pictureWatermark.getMinProgress();
                }
                pictureWatermark.setProgress(progress);
                RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
                pictureParams.width = pictureWatermark.getWidth();
                pictureParams.height = pictureWatermark.getHeight();
                // The margin is pulled in so the image stays inside the container. For example,
                // with a container width of 1000, an image width of 300 and a right margin of 800,
                // 1100 > 1000 gives a margin of 700. An image wider than the container gives a
                // negative margin.
                int containerWidth = pictureWaterView.getWidth();
                int containerHeight = pictureWaterView.getHeight();
                if (pictureParams.width + pictureParams.rightMargin > containerWidth) {
                    pictureParams.rightMargin = containerWidth - pictureParams.width;
                }
                if (pictureParams.height + pictureParams.bottomMargin > containerHeight) {
                    pictureParams.bottomMargin = containerHeight - pictureParams.height;
                }
                pictureView.setLayoutParams(pictureParams);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * 显示水印输入的内容
     */
    private void showWatermarkText(String text) {
        // Null or empty text hides both previews with INVISIBLE and leaves watermarkNameText
        // unchanged. Otherwise both previews get the same prefix of getVisibleLength characters.
        if (TextUtils.isEmpty(text)) {
            watermarkText.setVisibility(View.INVISIBLE);
            valueText.setVisibility(View.INVISIBLE);
        } else {
            // The name row gets the full text, and only the previews are truncated.
            watermarkNameText.setText(text);
            // The preview shows only while the text watermark is switched on.
            watermarkText.setVisibility(textWatermark.isEnabled() ? View.VISIBLE : View.GONE);
            valueText.setVisibility(View.VISIBLE);
            // substring requires getVisibleLength to return a value between 0 and text.length().
            watermarkText.setText(text.substring(0, textWatermark.getVisibleLength(text)));
            valueText.setText(text.substring(0, textWatermark.getVisibleLength(text)));
        }
    }

    /**
     * Shared by both switches; any button other than textSwitch is treated as the picture switch.
     * Turning a switch off updates the model flag, disables the seek bar and rows, dims the group
     * to half alpha and hides the preview.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == textSwitch) {
                textWatermark.setEnabled(isChecked);
                textSeekBar.setEnabled(isChecked);
                textItem.setClickable(isChecked);
                colorItem.setClickable(isChecked);
                if (isChecked) {
                    textGroup.setAlpha(1f);
                    watermarkText.setVisibility(View.VISIBLE);
                } else {
                    textGroup.setAlpha(.5f);
                    watermarkText.setVisibility(View.GONE);
                }
            } else {
                pictureWatermark.setEnabled(isChecked);
                pictureSeekBar.setEnabled(isChecked);
                selectPictureItem.setClickable(isChecked);
                if (isChecked) {
                    pictureGroup.setAlpha(1f);
                    pictureView.setVisibility(View.VISIBLE);
                } else {
                    pictureGroup.setAlpha(.5f);
                    pictureView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WatermarkHelper turns the picker result into a file path. Only a non-empty path to an
        // existing file switches the picture to type 1 and rebuilds the preview; anything else is
        // ignored.
        String path = WatermarkHelper.getPickedImagePath(this, requestCode, resultCode, data);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            pictureWatermark.setType(1);
            pictureWatermark.setPath(path);
            setupPictureWatermark();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saves on back as the toolbar's up button does, but here after the superclass handles
        // back.
        saveSettings();
    }

    private void saveSettings() {
        // Reads the margins currently on the preview views and not the values loaded at startup.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermarkText.getLayoutParams();
        textWatermark.setRightMargin(params.rightMargin);
        textWatermark.setBottomMargin(params.bottomMargin);

        params = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
        pictureWatermark.setRightMargin(params.rightMargin);
        pictureWatermark.setBottomMargin(params.bottomMargin);

        // The edit field's text is saved with whichever type is selected, including types whose
        // panel hides the field.
        WatermarkHelper.saveWatermarks(textWatermark, pictureWatermark, watermarkType, valueEdit.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // The text and type cases set this dialog and it is shown at the end; the color and
        // picture cases show their own dialog and return.
        AlertDialog dialog = null;
        switch (v.getId()) {
            case R.id.watermark_ll_text:
                if (textDialog == null) {
                    View contentView = LayoutInflater.from(this).inflate(R.layout.layout_edit_dialog, null, false);
                    ((TextView) contentView.findViewById(R.id.tv_title)).setText(R.string.watermark_diy);
                    final EditText editText = contentView.findViewById(R.id.dialog_rename_edit);
                    editText.setText(textWatermark.getText());
                    // Puts the cursor after the existing text.
                    editText.setSelection(textWatermark.getText().length());
                    contentView.findViewById(R.id.ic_clear).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editText.setText("");
                        }
                    });
                    textDialog = new AlertDialog.Builder(this)
                            .setView(contentView)
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirm copies the field into the model and refreshes the
                                    // preview; cancel leaves both unchanged.
                                    textWatermark.setText(editText.getText().toString());
                                    showWatermarkText(textWatermark.getText());
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .create();
                }
                dialog = textDialog;
                break;
            case R.id.watermark_ll_color:
                if (colorPickerDialog == null) {
                    // Built once with the colors current at that moment; onConfirm updates both
                    // the model and the preview fill.
                    colorPickerDialog = new ColorPickerDialog(this, textWatermark.getTextColor(), textWatermark.getBackgroundColor(), true, new ColorPickerListener() {
                        @Override
                        public void onConfirm(ColorPickerDialog dialog, int textColor, int backgroundColor) {
                            textWatermark.setTextColor(textColor);
                            textWatermark.setBackgroundColor(backgroundColor);
                            watermarkText.setTextColor(textColor);
                            ((GradientDrawable) watermarkText.getBackground()).setColor(backgroundColor);
                        }

                        @Override
                        public void onCancel(ColorPickerDialog dialog) {
                        }
                    });
                }
                colorPickerDialog.show();
                return;
            case R.id.watermark_ll_select_picture:
                if (pictureDialog == null) {
                    String title = getString(R.string.select_picture);
                    String[] items = new String[]{getString(R.string.app_name) + " LOGO", getString(R.string.add_from_file)};
                    pictureDialog = new OptionsDialog(this, title, items);
                    pictureDialog.setOnItemClickListener(new OptionsDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(String option, int index) {
                            // Item 0 rebuilds the preview only when it is not already type 0. Item
                            // 1 opens the picker, whose result arrives in onActivityResult.
                            if (index == 0) {
                                if (pictureWatermark.getType() != 0) {
                                    pictureWatermark.setType(0);
                                    setupPictureWatermark();
                                }
                            } else {
                                WatermarkHelper.openImagePicker(WatermarkActivity.this);
                            }
                        }
                    });
                }
                // Any non-zero picture type preselects the file item.
                pictureDialog.setSelected(pictureWatermark.getType() != 0 ? 1 : 0);
                pictureDialog.show();
                return;
            case R.id.watermark_type_group:
                // Rebuilt on every click so the checked item follows the current type; mapToType
                // turns the type into a list position, and mapFromType turns the chosen position
                // back into a type.
                typeDialog = new AlertDialog.Builder(this).setSingleChoiceItems(WatermarkHelper.getWatermarkLabels(),
                        WatermarkHelper.mapToType(watermarkType), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                typeDialog.dismiss();
                                int type = WatermarkHelper.mapFromType(which);
                                // 类型 6 仅对专业版开放
                                if (type == 6 && !PrefUtils.get("is_pro", false)) {
                                    // A rejected choice leaves watermarkType and the visible
                                    // panels as they were.
                                    return;
                                }
                                watermarkType = type;
                                refreshWatermarkType();
                            }
                        }).create();
                dialog = typeDialog;
                break;
        }
        // Stays null when the clicked id matches no case.
        if (dialog != null) {
            dialog.show();
        }
    }


}

/*
 * Builds a settings row from its own inflated layout and XML attributes, showing or hiding each
 * child view to match. The value type chooses the right-hand widget: TEXT and SELECT show the
 * value text when one is given, TOGGLE shows the switch, and any other type hides both. After
 * construction, the setters change the children directly, and setValue and setSummary make their
 * views visible whatever the initial setup was.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * One settings row built from a layout and styled attributes. The attributes are read by index in
 * the order of R.styleable.SettingsItemView.
 */
public class SettingsItemView extends RelativeLayout {

    /**
     * The settingsValueType attribute is compared against these ordinals, so reordering the
     * constants changes how existing XML values map.
     */
    enum ValueType {
        NONE,
        TEXT,
        TOGGLE,
        SELECT
    }

    private ImageView iconView;

    private TextView titleView;

    private ImageView decorationView;

    private TextView summaryView;

    private TextView valueView;

    private SwitchCompat valueCheck;

    /**
     * Ordinal of a ValueType; the views are arranged only in the constructor, so a later change
     * here does not show or hide anything.
     */
    private int valueType;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_settings_item, this);
        setBackgroundResource(R.drawable.ripple_list_item_bg);

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.SettingsItemView);

        Drawable icon = typedArray.getDrawable(R.styleable.SettingsItemView_settingsIcon);
        String title = typedArray.getString(R.styleable.SettingsItemView_settingsTitle);
        Drawable decoration = typedArray.getDrawable(R.styleable.SettingsItemView_settingsDecoration);
        String summary = typedArray.getString(R.styleable.SettingsItemView_settingsSummary);
        CharSequence value = typedArray.getText(R.styleable.SettingsItemView_settingsValue);
        boolean checked = typedArray.getBoolean(R.styleable.SettingsItemView_settingsChecked, false);
        typedArray.getBoolean(R.styleable.SettingsItemView_settingsSelectable, true);
        typedArray.getBoolean(R.styleable.SettingsItemView_settingsDivider, true);
        // Without the attribute the row defaults to NONE, which hides both value widgets.
        valueType = typedArray.getInt(R.styleable.SettingsItemView_settingsValueType, ValueType.NONE.ordinal());
        typedArray.recycle();

        //setup icon view
        iconView = findViewById(R.id.settings_item_icon);
        // With no icon attribute, the icon view keeps whatever the layout gives it.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }

        //setup title view
        titleView = findViewById(R.id.settings_item_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        //setup decoration view
        decorationView = findViewById(R.id.settings_item_decoration);
        // Absent decoration and summary use GONE so that they take no space in the row.
        if (decoration != null) {
            decorationView.setImageDrawable(decoration);
        } else {
            decorationView.setVisibility(GONE);
        }

        //setup summary view
        summaryView = findViewById(R.id.settings_item_summary);
        if (!TextUtils.isEmpty(summary)) {
            summaryView.setText(summary);
        } else {
            summaryView.setVisibility(GONE);
        }

        //setup value view
        valueView = findViewById(R.id.settings_item_value_text);
        valueCheck = findViewById(R.id.settings_item_value_check);
        // TEXT and SELECT are handled the same way; with no value text, the value view keeps its
        // layout visibility.
        if (valueType == ValueType.TEXT.ordinal()) {
            if (!TextUtils.isEmpty(value)) {
                valueView.setVisibility(VISIBLE);
                valueView.setText(value);
            }
        } else if (valueType == ValueType.TOGGLE.ordinal()) {
            valueView.setVisibility(GONE);
            valueCheck.setVisibility(VISIBLE);
            valueCheck.setChecked(checked);
        } else if (valueType == ValueType.SELECT.ordinal()) {
            if (!TextUtils.isEmpty(value)) {
                valueView.setVisibility(VISIBLE);
                valueView.setText(value);
            }
        } else {
            valueView.setVisibility(GONE);
            valueCheck.setVisibility(GONE);
        }
    }

    public boolean isChecked() {
        return valueCheck.isChecked();
    }

    public String getValue() {
        // Returns an empty string instead of leftover text when the value view is hidden, for
        // example on a TOGGLE row.
        if (valueView.getVisibility() == VISIBLE) {
            return valueView.getText().toString();
        } else {
            return "";
        }
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setChecked(boolean checked) {
        valueCheck.setChecked(checked);
    }

    public void setDecoration(@DrawableRes int decoration) {
        // The resource overloads resolve through ViewUtils and defer to the Drawable or String
        // versions.
        setDecoration(ViewUtils.getDrawable(decoration));
    }

    public void setDecoration(Drawable decoration) {
        // A null drawable hides the decoration, and any other drawable shows it.
        if (decoration != null) {
            decorationView.setVisibility(VISIBLE);
            decorationView.setImageDrawable(decoration);
        } else {
            decorationView.setVisibility(GONE);
        }
    }

    public void setIcon(@DrawableRes int icon) {
        setIcon(ViewUtils.getDrawable(icon));
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setSelectable(boolean selectable) {
    }

    public void setSummary(@StringRes int summary) {
        setSummary(ViewUtils.getString(summary));
    }

    public void setSummary(String summary) {
        // Shows the summary even for an empty string, whereas the constructor hides an empty
        // summary.
        summaryView.setVisibility(VISIBLE);
        summaryView.setText(summary);
    }

    public void setTitle(@StringRes int title) {
        setTitle(ViewUtils.getString(title));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(@StringRes int value) {
        setValue(ViewUtils.getString(value));
    }

    public void setValue(String value) {
        // Shows the text whatever the value type, so on a TOGGLE row the text appears beside the
        // switch.
        valueView.setVisibility(VISIBLE);
        valueView.setText(value);
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType.ordinal();
    }
}

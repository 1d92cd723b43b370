/*
 * Screen where the user types subtitle text for a chosen template. start passes the template as a
 * serializable extra and opens the screen for a result, and initViews colours the input box with
 * that template. On done with non-blank text, render draws the text into a PNG sized to fit it,
 * and the file's path goes back as the result. If the write fails, a toast shows and the screen
 * stays open.
 */
package com.welnedor.ss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeza.jbase.base.BaseActivity;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.welnedor.ss.data.EditDataManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes or edits the text of a subtitle on the edited video. Done draws the text in the
 * template's colours into a PNG and returns its path as "path" to the editor (request 4146); back,
 * or done with no text, returns nothing.
 */
public class EditWaterTextActivity extends BaseActivity implements View.OnClickListener {

    static final int REQUEST_CODE = 4146;

    private EditDataManager.SubtitleItem item;
    private EditText input;

    public static void start(Activity activity, EditDataManager.SubtitleItem item) {
        Intent intent = new Intent(activity, EditWaterTextActivity.class);
        // SubtitleItem is Serializable, which lets it travel in the Intent; initViews casts it
        // back.
        intent.putExtra("subtitle", item);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_water_text;
    }

    @Override
    protected void initViews() {
        // The screen must be opened through start, which supplies this extra.
        item = (EditDataManager.SubtitleItem) getIntent().getSerializableExtra("subtitle");
        ((TextView) findView(R.id.title_bar_title)).setText(R.string.subtitles);
        findView(R.id.title_bar_back).setOnClickListener(this);
        findView(R.id.title_bar_right).setOnClickListener(this);
        input = findView(R.id.water_text_input);
        input.setTextColor(item.getTextColor());
        input.setBackgroundColor(item.getBackgroundColor());
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed, so text of only spaces counts as empty and the screen closes
        // without a result.
        String text = input.getText().toString().trim();
        // Both back and done land here; only done with text sets a result.
        if (v.getId() == R.id.title_bar_right && !TextUtils.isEmpty(text)) {
            try {
                setResult(RESULT_OK, new Intent().putExtra("path", render(text)));
            } catch (IOException e) {
                ViewUtils.showToast(R.string.retry_later);
                // Returning here skips finish, so the user can tap done again.
                return;
            }
        }
        finish();
    }

    /** Draws the text on its band and returns the PNG's path. */
    private String render(String text) throws IOException {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(ViewUtils.dp2px(24));
        paint.setColor(item.getTextColor());
        int padding = ViewUtils.dp2px(8);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Width is the measured text width rounded up, plus padding on both sides. Height is the
        // font's ascent-to-descent span plus padding. For example, 100.3 px of text with 16 px of
        // padding gives a width of 101 + 32 = 133 px.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + padding * 2,
                metrics.descent - metrics.ascent + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(item.getBackgroundColor());
        // Ascent is negative, so the baseline at padding minus ascent puts the top of the tallest
        // glyphs exactly at the top padding.
        canvas.drawText(text, padding, padding - metrics.ascent, paint);
        String path = ScreenshotApp.createTempFilePath("subtitle_", ".png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}

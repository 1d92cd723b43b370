package com.welnedor.ss.ui.view.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeWatermarkTheItemView extends WatermarkTheItemView {
    public TimeWatermarkTheItemView(Context context) {
        super(context);
    }

    public TimeWatermarkTheItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeWatermarkTheItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadBitmaps() {
        initialized = true;
        // The icons decoded by the previous load are recycled before being decoded again below.
        if (this.handleBitmap != null) {
            this.handleBitmap.recycle();
        }
        if (closeBitmap != null) {
            closeBitmap.recycle();
        }

        // Locale.US keeps day and month names in English on every device. hh counts hours 1-12, so
        // noon prints as 12:xx PM.
        SimpleDateFormat day1Format = new SimpleDateFormat("EEEE", Locale.US);
        SimpleDateFormat time1Format = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat day2Format = new SimpleDateFormat("dd  MMM", Locale.US);
        // The time is read once per load, so the image keeps showing this moment until loadBitmaps
        // runs again.
        Date date = new Date();
        String day1 = day1Format.format(date);
        String time1 = time1Format.format(date);
        String day2 = day2Format.format(date);

        TextPaint day1Paint = new TextPaint();
        // setTextSize takes pixels while the margins below go through dp2px, so the text does not
        // scale with screen density the way the margins do.
        day1Paint.setTextSize(25);
        Paint.FontMetrics day1Metrics = day1Paint.getFontMetrics();
        float fontHeightDay1 = day1Metrics.bottom - day1Metrics.top;
        float day1Width = day1Paint.measureText(day1);

        TextPaint time1Paint = new TextPaint();
        time1Paint.setTextSize(60);
        Paint.FontMetrics time1Metrics = time1Paint.getFontMetrics();
        float fontHeightTime1 = time1Metrics.bottom - time1Metrics.top;
        float time1Width = time1Paint.measureText(time1);

        TextPaint day2Paint = new TextPaint();
        day2Paint.setTextSize(16);
        Paint.FontMetrics day2Metrics = day2Paint.getFontMetrics();
        float fontHeightDay2 = day2Metrics.bottom - day2Metrics.top;
        float day2Width = day2Paint.measureText(day2);

        int strokeWidth = ViewUtils.dp2px(4.0F);
        int day1Width1 = (int) (day1Width + ViewUtils.dp2px(12.0F));
        int day1Height1 = ViewUtils.dp2px(19.0F);
        int time1Width1 = (int) (time1Width + strokeWidth + ViewUtils.dp2px(25.0F));
        int time1Height1 = ViewUtils.dp2px(50.0F);
        int day2Width1 = (int) (day2Width + ViewUtils.dp2px(30.0F));
        int frameTop = day1Height1 + ViewUtils.dp2px(9.0F);
        int halfStroke = strokeWidth / 2;
        // vertical center of the bottom frame edge, where the date sits
        float day2CenterY = frameTop + time1Height1 - halfStroke;
        float halfDay2Height = fontHeightDay2 / 2.0F;

        // The height reaches half the date's font height below the frame's bottom edge, so the
        // date can straddle that edge and still fit inside the bitmap.
        int bitmapHeight = (int) (day2CenterY + halfDay2Height);
        Bitmap bitmap = Bitmap.createBitmap(time1Width1, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int cornerSize = 5;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFA000);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(cornerSize, 1, cornerSize, 0x00FF0000);
        canvas.drawRect(0, 0, day1Width1, fontHeightDay1, paint);

        day1Paint.setColor(0xFF000000);
        day1Paint.setTextAlign(Paint.Align.CENTER);
        day1Paint.setShadowLayer(cornerSize, 1, cornerSize, 0x00FF0000);
        // Ascent is negative, so this baseline centres the text's full font height inside the
        // day1Height1 band.
        int offset1 = (int) (day1Height1 / 2 - fontHeightDay1 / 2.0F - day1Metrics.ascent);
        canvas.drawText(day1.toUpperCase(), day1Width1 / 2, offset1, day1Paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFFFFFFF);
        // A stroke is centred on the outline, so the left and right edges are inset by halfStroke
        // to keep the whole stroke inside the bitmap.
        canvas.drawRect(halfStroke, frameTop, time1Width1 - halfStroke, bitmapHeight - halfStroke - halfDay2Height, paint);

        time1Paint.setColor(0xFFFFFFFF);
        time1Paint.setFakeBoldText(true);
        time1Paint.setTextAlign(Paint.Align.CENTER);
        time1Paint.setShadowLayer(cornerSize, 1, cornerSize, 0x00FF0000);
        offset1 = (int) (frameTop + (time1Height1 / 2 - fontHeightTime1 / 2.0F - time1Metrics.ascent));
        int centerX = time1Width1 / 2;
        canvas.drawText(time1, centerX, offset1, time1Paint);

        // clear a gap in the bottom frame edge for the date text
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0);
        // CLEAR sets every covered pixel to transparent, frame stroke included. It must run after
        // the frame is drawn and before the date text, or the date would be erased as well.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The gap is day2Width plus 30dp, which leaves 15dp clear on each side of the date.
        int halfDay2Width = day2Width1 / 2;
        float day2Top = day2CenterY - halfDay2Height;
        canvas.drawRect(centerX - halfDay2Width, day2Top, centerX + halfDay2Width, bitmapHeight, paint);

        day2Paint.setTextAlign(Paint.Align.CENTER);
        day2Paint.setColor(0xFFFFFFFF);
        day2Paint.setShadowLayer(cornerSize, 1, cornerSize, 0x00FF0000);
        // Subtracting the negative ascent puts the top of the text at day2Top.
        canvas.drawText(day2, centerX, (int) (day2Top - day2Metrics.ascent), day2Paint);

        this.mainBitmap = bitmap;
        bounds.set(0, 0, this.mainBitmap.getWidth(), this.mainBitmap.getHeight());

        this.handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_watermark_btn);
        this.closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_close);
        initPoints();

        // A matrix given through setContentMatrix is applied to the rebuilt points here, once.
        if (matrixChanged) {
            matrixChanged = false;
            contentMatrix.mapPoints(currentPoints, originalPoints);
            syncPoints();
        }
    }
}

/*
 * Draws a time watermark into a new bitmap on each load: the weekday on a filled band at the top,
 * the time centred in a white stroked frame below it, and the date set into a gap cleared out of
 * the frame's bottom edge. The base view's getBitmap calls loadBitmaps when the item is
 * uninitialised or its bitmap is null or recycled. The text therefore shows the moment of that
 * call, and setInit or releaseBitmap make the next getBitmap draw it again. After drawing, the
 * method sets the shared bounds, decodes the close and handle icons and rebuilds the corner
 * points. If a matrix came through setContentMatrix, it also maps the points through that matrix.
 */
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
        // Set before drawing, so getBitmap does not call this again unless setInit clears it or
        // the bitmap is released or recycled.
        initialized = true;
        // The previous icons are recycled here because fresh copies are decoded at the end of this
        // method on every reload.
        if (this.handleBitmap != null) {
            this.handleBitmap.recycle();
        }
        if (closeBitmap != null) {
            closeBitmap.recycle();
        }

        // Locale.US keeps day and month names in English on every device. hh counts hours 1-12, so
        // noon prints as 12:xx PM.
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd  MMM", Locale.US);
        // One Date feeds all three formatters, so weekday, time and date come from the same
        // instant even across a minute boundary.
        Date now = new Date();
        String weekday = weekdayFormat.format(now);
        String time = timeFormat.format(now);
        String date = dateFormat.format(now);

        TextPaint weekdayPaint = new TextPaint();
        // Paint text sizes are in pixels, while the layout sizes further down go through dp2px.
        weekdayPaint.setTextSize(25);
        Paint.FontMetrics weekdayMetrics = weekdayPaint.getFontMetrics();
        // Bottom minus top gives the full height the font can reach, and the centring formulas
        // below use it.
        float weekdayFontHeight = weekdayMetrics.bottom - weekdayMetrics.top;
        float weekdayWidth = weekdayPaint.measureText(weekday);

        TextPaint timePaint = new TextPaint();
        timePaint.setTextSize(60);
        Paint.FontMetrics timeMetrics = timePaint.getFontMetrics();
        float timeFontHeight = timeMetrics.bottom - timeMetrics.top;
        float timeWidth = timePaint.measureText(time);

        TextPaint datePaint = new TextPaint();
        datePaint.setTextSize(16);
        Paint.FontMetrics dateMetrics = datePaint.getFontMetrics();
        float dateFontHeight = dateMetrics.bottom - dateMetrics.top;
        float dateWidth = datePaint.measureText(date);

        int strokeWidth = ViewUtils.dp2px(4.0F);
        // Widths come from the measured strings. For example, a time measuring 200 px gets a frame
        // 200 px plus one stroke plus 25dp wide, and that frameWidth becomes the whole bitmap's
        // width, so the band and the date gap are cut within it.
        int bandWidth = (int) (weekdayWidth + ViewUtils.dp2px(12.0F));
        int bandHeight = ViewUtils.dp2px(19.0F);
        int frameWidth = (int) (timeWidth + strokeWidth + ViewUtils.dp2px(25.0F));
        int frameHeight = ViewUtils.dp2px(50.0F);
        int gapWidth = (int) (dateWidth + ViewUtils.dp2px(30.0F));
        // The frame starts 9dp below the weekday band.
        int frameTop = bandHeight + ViewUtils.dp2px(9.0F);
        int halfStroke = strokeWidth / 2;
        // vertical center of the bottom frame edge, where the date sits
        float dateCenterY = frameTop + frameHeight - halfStroke;
        float halfDateHeight = dateFontHeight / 2.0F;

        // The bitmap ends half a date height below dateCenterY, which leaves room for the lower
        // half of the date that straddles the frame's bottom edge.
        int bitmapHeight = (int) (dateCenterY + halfDateHeight);
        Bitmap bitmap = Bitmap.createBitmap(frameWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int shadowRadius = 5;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFA000);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(shadowRadius, 1, shadowRadius, 0x00FF0000);
        // The band is filled from the top-left corner, bandWidth wide and weekdayFontHeight tall.
        canvas.drawRect(0, 0, bandWidth, weekdayFontHeight, paint);

        weekdayPaint.setColor(0xFF000000);
        weekdayPaint.setTextAlign(Paint.Align.CENTER);
        weekdayPaint.setShadowLayer(shadowRadius, 1, shadowRadius, 0x00FF0000);
        // Ascent is negative, so this baseline centres the text's full font height inside the
        // bandHeight band.
        int baseline = (int) (bandHeight / 2 - weekdayFontHeight / 2.0F - weekdayMetrics.ascent);
        canvas.drawText(weekday.toUpperCase(), bandWidth / 2, baseline, weekdayPaint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFFFFFFFF);
        // The edges are inset by halfStroke so the left and right halves of the thick stroke stay
        // inside the bitmap.
        canvas.drawRect(halfStroke, frameTop, frameWidth - halfStroke, bitmapHeight - halfStroke - halfDateHeight, paint);

        timePaint.setColor(0xFFFFFFFF);
        timePaint.setFakeBoldText(true);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setShadowLayer(shadowRadius, 1, shadowRadius, 0x00FF0000);
        // Same centring formula as the weekday, offset by frameTop so the time sits in the middle
        // of the frame's frameHeight.
        baseline = (int) (frameTop + (frameHeight / 2 - timeFontHeight / 2.0F - timeMetrics.ascent));
        int centerX = frameWidth / 2;
        canvas.drawText(time, centerX, baseline, timePaint);

        // clear a gap in the bottom frame edge for the date text
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0);
        // CLEAR sets every pixel under the rectangle to fully transparent, whatever the paint
        // colour, cutting through the white stroke. The rectangle runs from dateTop down to the
        // bitmap's bottom.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The gap is dateWidth plus 30dp, which leaves 15dp clear on each side of the date.
        int halfGapWidth = gapWidth / 2;
        float dateTop = dateCenterY - halfDateHeight;
        canvas.drawRect(centerX - halfGapWidth, dateTop, centerX + halfGapWidth, bitmapHeight, paint);

        datePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setColor(0xFFFFFFFF);
        datePaint.setShadowLayer(shadowRadius, 1, shadowRadius, 0x00FF0000);
        // Subtracting the negative ascent puts the top of the text at dateTop.
        canvas.drawText(date, centerX, (int) (dateTop - dateMetrics.ascent), datePaint);

        this.mainBitmap = bitmap;
        // Hit tests, the outline and the icon positions all derive from these bounds through
        // initPoints.
        bounds.set(0, 0, this.mainBitmap.getWidth(), this.mainBitmap.getHeight());

        this.handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_watermark_btn);
        this.closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_close);
        initPoints();

        // initPoints has just reset currentPoints to untransformed corners, so a matrix set
        // through setContentMatrix is applied once here and its flag cleared.
        if (matrixChanged) {
            matrixChanged = false;
            contentMatrix.mapPoints(currentPoints, originalPoints);
            syncPoints();
        }
    }
}

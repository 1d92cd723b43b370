/*
 * Decodes a fetched response body into a Bitmap, scaled down by powers of two to fit optional
 * maximum sizes.
 */
package com.fenmeza.jbase.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenmeza.jbase.exception.BaseException;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

public class BitmapRequest extends Request<Bitmap, ResponseBody> {

    @Override
    public String getDescription() {
        return getUri().toString();
    }

    /**
     * Null keeps the decoder's default pixel format; a max size of zero or less leaves that side
     * unbounded.
     */
    private Bitmap.Config mDecodeConfig;
    private int mMaxWidth;
    private int mMaxHeight;

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public  int getMaxHeight() {
        return mMaxHeight;
    }

    public Bitmap.Config getConfig() {
        return mDecodeConfig;
    }


    /**
     * Decodes the answer in the decode config, halved until it fits the max sizes (zero: no
     * limit).
     */
    @Override
    protected Bitmap parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        byte[] data;
        try {
            data = upstream.bytes();
        } catch (IOException e) {
            throw new BaseException("unreadable picture", e);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: a 4000x3000 picture with max width 1000 and no height limit gives 4000/1 and
        // 4000/2 above 1000 but 4000/4 not, so inSampleSize ends at 4.
        while ((getMaxWidth() > 0 && options.outWidth / options.inSampleSize > getMaxWidth())
                || (getMaxHeight() > 0 && options.outHeight / options.inSampleSize > getMaxHeight())) {
            options.inSampleSize *= 2;
        }
        if (getConfig() != null) {
            options.inPreferredConfig = getConfig();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray returns null for bytes it cannot decode; this turns that into an error
        // instead of a null result.
        if (bitmap == null) {
            throw new BaseException("not a picture");
        }
        return bitmap;
    }

    /**
     * No URI, parser or callback are given to the superclass here.
     */
    protected BitmapRequest() {
        super(null, null, null);
    }

}

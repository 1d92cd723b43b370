package com.fenmeza.jbase.network;

import android.graphics.Bitmap;

import okhttp3.ResponseBody;

public class BitmapRequest extends Request<Bitmap, ResponseBody> {

    @Override
    public String getDescription() {
        return getUri().toString();
    }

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
     * No URI, parser or callback is set. The decode fields keep their defaults: null config, zero
     * width and zero height.
     */
    protected BitmapRequest() {
        super(null, null, null);
    }

}

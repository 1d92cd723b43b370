package com.pelvalix.recorder.videorecorder.screenshot.api;

import android.net.Uri;

import com.fenmeza.jbase.Callback;
import com.fenmeza.jbase.network.ResponseParser;
import com.fenmeza.jbase.network.UriRequest;

import okhttp3.ResponseBody;

/**
 * A call to the app's own API.
 */
public class ApiRequest<D> extends UriRequest<D> {

    public ApiRequest(Uri uri, ResponseParser<D, ResponseBody> parser, Callback<D> callback) {
        super(uri, parser, callback);
    }
}

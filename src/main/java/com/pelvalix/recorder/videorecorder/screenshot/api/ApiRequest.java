package com.pelvalix.recorder.videorecorder.screenshot.api;

import android.net.Uri;

import com.fenmeza.jbase.Callback;
import com.fenmeza.jbase.network.ResponseParser;
import com.fenmeza.jbase.network.UriRequest;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ApiRequests;

import okhttp3.ResponseBody;

/**
 * A call to the app's own API: a relative URI (as ApiRequests builds them) is resolved against
 * the base address.
 */
public class ApiRequest<D> extends UriRequest<D> {

    public ApiRequest(Uri uri, ResponseParser<D, ResponseBody> parser, Callback<D> callback) {
        super(uri.isAbsolute() ? uri : ApiRequests.getBaseUrl().buildUpon().appendEncodedPath(uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery()).build(), parser, callback);
    }
}

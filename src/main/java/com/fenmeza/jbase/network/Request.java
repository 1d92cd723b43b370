package com.fenmeza.jbase.network;

import android.net.Uri;

import com.fenmeza.jbase.Callback;
import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.util.AppUtils;

import java.util.Collections;
import java.util.Map;

/**
 * One call to a URI. The {@link RequestQueue} sends it on a worker (a POST form when params are
 * set, else a GET), the parser turns the answer R into the result D, and {@link ResponseDelivery}
 * hands result or error to the callback on the main thread.
 */
public class Request<D, R> {

    private final Uri uri;
    private final ResponseParser<D, R> parser;
    private final Callback<D> callback;

    private Map<String, String> params;
    private boolean shouldCache = true;
    private volatile boolean canceled;
    private volatile boolean delivered;

    public Request(Uri uri, ResponseParser<D, R> parser, Callback<D> callback) {
        this.uri = uri;
        this.parser = parser;
        this.callback = callback;
    }

    public Uri getUri() {
        return uri;
    }

    public String getDescription() {
        return getClass().getSimpleName() + " " + getUri();
    }

    /**
     * Names the app and its version to the server.
     */
    public Map<String, String> getHeaders() {
        return Collections.singletonMap("User-Agent",
                AppUtils.getPackageName() + "/" + AppUtils.getVersionName());
    }

    /**
     * Form fields; a request with params is sent as a POST.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * False makes the queue skip its HTTP cache and ask the network.
     */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    protected D parse(R upstream, Map<String, Object> headers) throws BaseException {
        return parser.parse(upstream, headers);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void markDelivered() {
        delivered = true;
    }

    public void addMarker(String marker) {
        Logger.log("%s => %s", getDescription(), marker);
    }

    public void finishWithMarker(String marker) {
        addMarker(marker);
    }

    /**
     * Called on the main thread: the result goes to onSuccess, an {@link AppException} to
     * onAppError, any other error to onFailure.
     */
    public void finish(D result, Throwable error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess(result);
        } else if (error instanceof AppException) {
            callback.onAppError((AppException) error);
        } else {
            callback.onFailure(error);
        }
    }
}

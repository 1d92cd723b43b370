/*
 * Returns the whole response body as one string and wraps a failed read in BaseException.
 */
package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the native-ads answer as its text.
 */
public class NativeAdsRequest implements ResponseParser<String, ResponseBody> {

    @Override
    public String parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        try {
            // string() reads the body to its end and closes it, so it can be read only once.
            return upstream.string();
        } catch (IOException e) {
            throw new BaseException("unreadable answer", e);
        }
    }
}

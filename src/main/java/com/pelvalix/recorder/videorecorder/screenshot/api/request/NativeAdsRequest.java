package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;

import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the native-ads answer.
 */
public class NativeAdsRequest implements ResponseParser<String, ResponseBody> {

    @Override
    public String parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        throw new UnsupportedOperationException("not yet: server");
    }
}

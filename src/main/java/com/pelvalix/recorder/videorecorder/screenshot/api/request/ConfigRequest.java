package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;

import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the announcement of the config answer.
 */
public class ConfigRequest implements ResponseParser<AnnouncementResponse, ResponseBody> {

    @Override
    public AnnouncementResponse parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        throw new UnsupportedOperationException("not yet: server");
    }
}

package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.UpgradeInfo;

import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the version check's answer.
 */
public class VersionRequest implements ResponseParser<UpgradeInfo, ResponseBody> {

    @Override
    public UpgradeInfo parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        throw new UnsupportedOperationException("not yet: server");
    }
}

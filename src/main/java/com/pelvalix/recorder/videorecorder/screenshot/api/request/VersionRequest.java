/*
 * Builds an UpgradeInfo from the JSON object that JsonRequest parses out of the version-check
 * body.
 */
package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;
import com.fenmeza.jbase.network.request.JsonRequest;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.UpgradeInfo;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the version check's answer: {"status_code": 1, "version_code", "min_version_code",
 * "description"}; another status code is an error.
 */
public class VersionRequest implements ResponseParser<UpgradeInfo, ResponseBody> {

    @Override
    public UpgradeInfo parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        JSONObject json = new JsonRequest().parse(upstream, headers);
        // optInt gives 0 for a missing key, so an absent status_code counts as an error and absent
        // version codes read as 0; a missing description becomes empty.
        return new UpgradeInfo(json.optInt("status_code") != 1, json.optInt("version_code"),
                json.optInt("min_version_code"), json.optString("description"));
    }
}

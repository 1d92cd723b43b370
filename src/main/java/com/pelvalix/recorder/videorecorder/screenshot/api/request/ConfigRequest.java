/*
 * Turns the config answer's body into an AnnouncementResponse by parsing it as a JSON object with
 * JsonRequest and then reading optional fields. Missing strings become empty and missing buttons
 * null, and a missing or non-object content gives a response with null content instead of an
 * error.
 */
package com.pelvalix.recorder.videorecorder.screenshot.api.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;
import com.fenmeza.jbase.network.request.JsonRequest;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the announcement of the config answer: "content" {"title", "message", "left_button",
 * "right_button"}, each button {"title", "url"}; no content, no announcement.
 */
public class ConfigRequest implements ResponseParser<AnnouncementResponse, ResponseBody> {

    @Override
    public AnnouncementResponse parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        JSONObject content = new JsonRequest().parse(upstream, headers).optJSONObject("content");
        return new AnnouncementResponse(content == null ? null : new AnnouncementResponse.AnnouncementContent(
                content.optString("title"), content.optString("message"),
                button(content.optJSONObject("left_button")), button(content.optJSONObject("right_button"))));
    }

    /**
     * Shared by both buttons; a missing or non-object button value comes in as null and yields a
     * null button.
     */
    private static AnnouncementResponse.AnnouncementButton button(JSONObject json) {
        return json == null ? null : new AnnouncementResponse.AnnouncementButton(json.optString("title"), json.optString("url"));
    }
}

/*
 * Parses a response body into a JSONObject, turning any read or syntax failure into a
 * BaseException that reaches the callback's onFailure.
 */
package com.fenmeza.jbase.network.request;

import com.fenmeza.jbase.exception.BaseException;
import com.fenmeza.jbase.network.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Reads the answer's body as one JSON object.
 */
public class JsonRequest implements ResponseParser<JSONObject, ResponseBody> {

    @Override
    public JSONObject parse(ResponseBody upstream, Map<String, Object> headers) throws BaseException {
        try {
            // string() reads the whole body, which must happen here because the queue closes the
            // response once parse returns.
            return new JSONObject(upstream.string());
        } catch (IOException | JSONException e) {
            throw new BaseException("not a JSON object", e);
        }
    }
}

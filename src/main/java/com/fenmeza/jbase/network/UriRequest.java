package com.fenmeza.jbase.network;

import android.net.Uri;

import com.fenmeza.jbase.Callback;

import java.util.Collections;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * A request for a given URI that sends no extra headers.
 */
public class UriRequest<D> extends Request<D,ResponseBody> {

  public UriRequest(Uri uri, ResponseParser<D, ResponseBody> parser, Callback<D> callback) {
    super(uri, parser, callback);
  }

  /**
   * Always empty, so this request adds no headers of its own.
   */
  @Override public Map<String, String> getHeaders() {
    return Collections.emptyMap();
  }
}

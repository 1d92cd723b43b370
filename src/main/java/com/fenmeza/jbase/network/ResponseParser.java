/*
 * Turns a raw upstream response and its headers into a typed result.
 */
package com.fenmeza.jbase.network;

import com.fenmeza.jbase.exception.BaseException;

import java.util.Map;

public interface ResponseParser<T, R> {
    T parse(R upstream, Map<String, Object> headers) throws BaseException;
}

package com.fenmeza.jbase.exception;

/**
 * The server answered, but with an error of its own (an HTTP error status). It reaches
 * {@link com.fenmeza.jbase.Callback#onAppError}; failures to reach the server go to onFailure.
 */
public class AppException extends BaseException {

    public AppException(String message) {
        super(message);
    }
}

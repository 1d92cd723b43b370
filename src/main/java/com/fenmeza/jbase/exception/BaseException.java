package com.fenmeza.jbase.exception;

/**
 * A request that could not be turned into its result: the answer was unreadable or refused.
 */
public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Pairs an in-app billing response code with a readable message: the constructor uses the
 * description IabHelper gives for the code, appending it to any non-blank caller message, and only
 * code 0 counts as success.
 */
package com.welnedor.paylib;

public class PayResult {

    int responseCode;

    String message;

    public PayResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = (message == null || message.trim().length() == 0) ? IabHelper.getResponseDesc(responseCode) :
                message + " (response: " + IabHelper.getResponseDesc(responseCode) + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

}

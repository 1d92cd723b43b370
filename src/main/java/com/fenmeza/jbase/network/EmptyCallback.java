/*
 * Callback whose three responses do nothing, for use where a callback is required but unneeded.
 */
package com.fenmeza.jbase.network;

import com.fenmeza.jbase.Callback;
import com.fenmeza.jbase.exception.AppException;

public class EmptyCallback<D> implements Callback<D> {
    @Override public void onSuccess(D data) {
    }

    @Override public void onFailure(Throwable t) {
    }

    @Override
    public void onAppError(AppException t) {

    }

}

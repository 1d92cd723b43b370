/*
 * Passes a request's parsed response or its error on for delivery.
 */
package com.fenmeza.jbase.network;

public interface ResponseDeliverer {
    <D, R> void deliver(Request<D, R> request, D response, Throwable error);
}

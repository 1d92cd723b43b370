package com.fenmeza.jbase.network;

import android.os.Handler;

import java.util.concurrent.Executor;

public class ResponseDelivery implements ResponseDeliverer {
    private int counter = 0;

    /** Used for posting responses, typically to the main thread. */
    private final Executor mainExecutor;

    public ResponseDelivery(final Handler handler) {
        // Make an Executor that just wraps the handler.
        mainExecutor = new Executor() {
            @Override public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    @Override
    public <D, R> void deliver(Request<D, R> request, D response, Throwable error) {
        postResponse(request, response, error, null);
    }

    public <D, R> void postResponse(Request<D, R> request,
                                    D response,
                                    Throwable error,
                                    Runnable runnable) {
        // The request is marked delivered when the result is posted, even if it is later canceled
        // before the runnable runs.
        request.markDelivered();
        request.addMarker("post-response");
        mainExecutor.execute(new DeliveryRunnable(request, response, error, runnable));
    }

    /**
     * A Runnable used for delivering network responses to a listener on the
     * main thread.
     */
    private class DeliveryRunnable implements Runnable {
        private final Request request;
        private final Object result;
        private final Throwable error;
        private final Runnable onFinished;

        public DeliveryRunnable(Request request
                , Object result
                , Throwable error
                , Runnable onFinished) {
            this.request = request;
            this.result = result;
            this.error = error;
            this.onFinished = onFinished;
        }

        @Override public void run() {
            // If this request has canceled, finish it and don't deliver.
            if (request.isCanceled()) {
                request.finishWithMarker("canceled-at-delivery");
                return;
            }

            // Deliver a normal response or error, depending.
            try {
                request.finish(result, error);
            } finally {
                 // The "done" marker is written even if finish throws. In that case the exception
                 // propagates and onFinished is not run.
                 request.finishWithMarker("done");
            }

            // If we have been provided a post-delivery runnable, run it.
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
}

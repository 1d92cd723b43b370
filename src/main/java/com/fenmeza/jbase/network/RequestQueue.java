/*
 * Runs each added request on one of four worker threads and passes every outcome, result or error,
 * to the deliverer given at creation. A worker checks for cancellation and the host whitelist,
 * builds an OkHttp call from the request's headers, cache flag and params, runs it, and has the
 * request parse the body. Every thrown error is caught and delivered with a null result instead of
 * escaping the worker.
 */
package com.fenmeza.jbase.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.exception.BaseException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs added requests on worker threads over OkHttp (with an HTTP cache of the given size) and
 * posts each outcome to the main thread through {@link ResponseDelivery}. When a host whitelist is
 * given, only its hosts are called.
 */
public class RequestQueue {

    private final OkHttpClient client;
    private final ResponseDeliverer delivery;
    private final Set<String> hostWhitelist;
    /**
     * Four daemon threads named RequestQueue-1 to RequestQueue-4; being daemons, they never keep
     * the process alive, and newThread is synchronized so the counter stays consistent across
     * calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RequestQueue-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    private RequestQueue(OkHttpClient client, ResponseDeliverer delivery, Set<String> hostWhitelist) {
        this.client = client;
        this.delivery = delivery;
        this.hostWhitelist = hostWhitelist;
    }

    public static RequestQueue create(Context context, Handler mainHandler, int cacheSize,
                                      Set<String> hostWhitelist) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "http"), cacheSize))
                .build();
        return new RequestQueue(client, new ResponseDelivery(mainHandler), hostWhitelist);
    }

    public <D, R> Request<D, R> add(final Request<D, R> request) {
        request.addMarker("add-to-queue");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    @SuppressWarnings("unchecked")
    private <D, R> void perform(Request<D, R> request) {
        // Cancellation is only checked here, before sending; a request canceled in time is never
        // delivered, so its callback hears nothing.
        if (request.isCanceled()) {
            request.finishWithMarker("canceled-at-dispatch");
            return;
        }
        D result = null;
        Throwable error = null;
        try {
            Uri uri = request.getUri();
            // A null or empty whitelist allows any host. Otherwise a host outside it throws a
            // plain BaseException, which reaches onFailure, not onAppError.
            if (hostWhitelist != null && !hostWhitelist.isEmpty() && !hostWhitelist.contains(uri.getHost())) {
                throw new BaseException("host not in whitelist: " + uri);
            }
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            if (!request.shouldCache()) {
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }
            Map<String, String> params = request.getParams();
            // Any non-null map, even an empty one, turns the call into a POST; null keeps it a
            // GET.
            if (params != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
                builder.post(form.build());
            }
            // The response is closed when this block ends, so the parser must read the whole body
            // inside parse and keep no reference to it.
            try (Response response = client.newCall(builder.build()).execute()) {
                request.addMarker("network-http-complete");
                if (!response.isSuccessful()) {
                    // Any status outside 200 to 299, for example 404, becomes an AppException and
                    // so goes to onAppError.
                    throw new AppException("HTTP " + response.code() + " " + response.message());
                }
                Map<String, Object> headers = new HashMap<>();
                // A header sent more than once keeps only the value that header(name) returns.
                for (String name : response.headers().names()) {
                    headers.put(name, response.header(name));
                }
                ResponseBody body = response.body();
                // The body is cast unchecked to R, so R must be ResponseBody; otherwise the parser
                // fails with a ClassCastException, caught below.
                result = request.parse((R) body, headers);
            }
        } catch (Throwable t) {
            // Any Throwable is caught, including runtime errors from the parser, so the result
            // stays null and the error is delivered.
            error = t;
        }
        delivery.deliver(request, result, error);
    }
}

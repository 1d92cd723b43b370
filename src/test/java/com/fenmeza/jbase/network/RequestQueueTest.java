/*
 * Tests the app's shared request queue against a local HTTP server that each test starts before it
 * runs and stops after it. The server answers /pic.png with a 40 by 20 PNG, /missing with a 404
 * and any other path with the JSON {"a":1}. Each test adds requests, then idles the main looper
 * until the callbacks have written their results into an array.
 */
package com.fenmeza.jbase.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.fenmeza.jbase.BaseApplication;
import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.network.request.JsonRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static apiserver.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, so the PNG has real
 * bytes and the loaded bitmap has a real size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestQueueTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back from the bound address to
        // build the base URI.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the exact path /pic.png gets the image; /json and /missing both get the JSON
            // body, but /missing is sent with status 404.
            byte[] body = path.equals("/pic.png") ? png.toByteArray() : "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void answersReachTheCallbackOnTheMainThreadByKind() throws Exception {
        // The third URI reaches the same server by numeric address, so only its host differs from
        // the first.
        String[] uris = {base + "json", base + "missing", base.replace("localhost", "127.0.0.1") + "json"};
        String[] outcome = new String[uris.length];
        for (int n = 0; n < uris.length; n++) {
            final int i = n;
            BaseApplication.getRequestQueue().add(new UriRequest<>(Uri.parse(uris[i]), new JsonRequest(), new EmptyCallback<JSONObject>() {
                @Override public void onSuccess(JSONObject data) {
                    outcome[i] = "success " + data.optInt("a") + " main " + (Looper.myLooper() == Looper.getMainLooper());
                }

                @Override public void onAppError(AppException t) {
                    outcome[i] = "app error " + t.getMessage();
                }

                @Override public void onFailure(Throwable t) {
                    outcome[i] = "failure " + t.getMessage();
                }
            }));
        }
        // The await helper polls for at most 5 seconds; if a slot is still null after that, the
        // assertions below fail.
        await(() -> outcome[0] != null && outcome[1] != null && outcome[2] != null);

        assertEquals("success 1 main true", outcome[0]);
        assertTrue(outcome[1], outcome[1].startsWith("app error HTTP 404"));
        assertTrue(outcome[2], outcome[2].startsWith("failure host not in whitelist"));
    }

    @Test
    public void bitmapRequestLoadsAPictureWithinItsMaxSize() throws Exception {
        Bitmap[] result = new Bitmap[1];
        BaseApplication.getRequestQueue().add(new BitmapRequest() {
            @Override public Uri getUri() {
                return Uri.parse(base + "pic.png");
            }

            @Override public int getMaxWidth() {
                return 16;
            }

            @Override public void finish(Bitmap bitmap, Throwable error) {
                result[0] = bitmap;
            }
        });
        await(() -> result[0] != null);

        // The expected 10 by 5 keeps the picture's 2 to 1 aspect ratio and fits within the maximum
        // width of 16.
        assertEquals(10, result[0].getWidth());
        assertEquals(5, result[0].getHeight());
    }
}

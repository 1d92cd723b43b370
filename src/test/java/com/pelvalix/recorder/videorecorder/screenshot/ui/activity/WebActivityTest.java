/*
 * Robolectric tests cover the in-app web screen, opened from url and title extras; open keeps the
 * activity, its WebView and the view's shadow in fields. Tests call the page's client callbacks
 * through the shadow to act out loading, progress, errors, back navigation, links with other
 * schemes and downloads, then check the views and the intents started.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * ShadowWebView only records loads, so nothing is fetched from this address.
     */
    private static final String URL = "https://help.app.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebActivity web;
    private WebView view;
    private ShadowWebView page;

    private void open() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", URL).putExtra("title", "Help");
        web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        view = web.findViewById(R.id.wbv);
        page = shadowOf(view);
    }

    @Test
    public void loadsThePageWithProgressAndRetriesAfterAnError() {
        open();
        assertEquals(URL, page.getLastLoadedUrl());
        assertEquals("Help", web.getSupportActionBar().getTitle());
        View loading = web.findViewById(R.id.screen_loading_root);
        ProgressBar bar = web.findViewById(R.id.pbr);
        assertEquals(View.VISIBLE, loading.getVisibility());

        page.getWebViewClient().onPageStarted(view, URL, null);
        // Progress 60 and then 30 leaves the bar at 60, so within one load it does not go back.
        page.getWebChromeClient().onProgressChanged(view, 60);
        page.getWebChromeClient().onProgressChanged(view, 30);
        assertEquals(60, bar.getProgress());

        page.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", URL);
        // The error view is the third child of the WebView's parent.
        ViewGroup error = (ViewGroup) ((ViewGroup) view.getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // Its first child retries: one reload, the error hides and loading shows again.
        error.getChildAt(0).performClick();
        assertEquals(1, page.getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());

        page.getWebViewClient().onPageFinished(view, URL);
        assertEquals(View.GONE, loading.getVisibility());
        // After 500 ms of main-looper time the bar is hidden and its progress reset to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        open();
        // Back goes back a page while the page can go back, and only finishes the screen when it
        // cannot.
        page.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void otherSchemesGoToTheirApps() {
        open();
        WebViewClient client = page.getWebViewClient();
        // Returning true keeps the link out of the WebView; mailto is sent on as ACTION_SENDTO
        // with the same data.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@app.example"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@app.example", mail.getDataString());

        // A link with another app scheme is started as-is, with its data unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(app).getNextStartedActivity().getDataString());

        // An intent: URI is parsed and opened by its scheme with CATEGORY_BROWSABLE added, and
        // both the component and the selector it names are cleared.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://platformapi/startapp?appId=1#Intent;scheme=alipays;component=org.example/.Pay;SEL;component=org.example/.Hidden;end"));
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals("alipays", pay.getScheme());
        assertTrue(pay.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(pay.getComponent());
        assertNull(pay.getSelector());

        // A link on the same site also returns true but starts nothing; it is loaded into the
        // WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(view, URL + "next"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(URL + "next", page.getLastLoadedUrl());
    }

    /** An image of the page that fails leaves the page shown; a download no app views leaves it open. */
    @Test
    public void aFailedImageOrAnUnviewableDownloadKeepsThePage() {
        open();
        // Every method of this proxy returns false, so isForMainFrame reads false and the error
        // counts as one for a resource within the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false); // isForMainFrame
        page.getWebViewClient().onReceivedError(view, image, null);
        // The view with id vsb is still found, so the failed image did not bring up the error
        // view.
        assertNotNull(web.findViewById(R.id.vsb));

        // With checkActivities on, starting an activity that no app resolves throws, so a PDF no
        // app views goes down the failure path, and the screen must stay open.
        shadowOf(app).checkActivities(true);
        page.getDownloadListener().onDownloadStart(URL + "guide.pdf", "", "", "application/pdf", 1L);
        assertFalse(web.isFinishing());
    }
}

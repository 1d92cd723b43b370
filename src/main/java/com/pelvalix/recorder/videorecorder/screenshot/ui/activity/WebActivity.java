/*
 * Shows a web page inside the app. openUrl passes a title and a URL as extras, and initViews sets
 * up the toolbar, configures the WebView and loads that URL. The WebViewClient drives a loading
 * overlay, a progress bar, the toolbar title and an error view. The error view is inflated from a
 * ViewStub the first time it is needed and retries on tap. shouldOverrideUrlLoading hands mailto
 * and payment links to other apps and loads any other URL in this same view. The progress field is
 * shared between onPageStarted and the chrome client so the bar only moves forward within a page.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

/**
 * Web页面
 */

public class WebActivity extends BaseActivity {

    private WebView webView;
    private View errorView;
    private View loadingView;
    private ProgressBar progressBar;
    /**
     * The highest progress reported for the current page; onPageStarted resets it to 0.
     */
    private int progress;
    /**
     * Set in setupToolbar, which must run before loadUrlFromIntent and the page callbacks use it.
     */
    private ActionBar actionBar;

    public static void openUrl(Context context, String url) {
        // A null title leaves the toolbar to show the page's own title once loading finishes.
        openUrl(context, null, url);
    }

    public static void openUrl(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web;
    }

    @Override
    protected void initViews() {
        webView = findViewById(R.id.wbv);
        loadingView = findViewById(R.id.screen_loading_root);
        progressBar = findViewById(R.id.pbr);

        // The toolbar comes first because loadUrlFromIntent sets the title on actionBar; the
        // WebView is configured before loading so its clients see the first page's events.
        setupToolbar();
        setupWebView();
        loadUrlFromIntent();
    }

    @Override
    protected void onLayoutReady() {

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                // Hides the overlay, and a non-empty page title replaces any title from the
                // intent.
                loadingView.setVisibility(View.GONE);
                String pageTitle = webView.getTitle();
                if (!TextUtils.isEmpty(pageTitle)) {
                    actionBar.setTitle(pageTitle);
                }
                // The bar is reset and hidden 500 ms later, which leaves the full bar visible
                // briefly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 500);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // Resets the running maximum so the new page's progress starts from zero.
                progress = 0;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                showError();
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Called for every resource; only the page's own failure hides it.
                if (request.isForMainFrame()) {
                    showError();
                }
                super.onReceivedError(webView, request, error);
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError error) {
                // The load waits for the user's choice: the positive button calls proceed and
                // continues, and cancel stops the load.
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.proceed();
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslErrorHandler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:") && url.length() > 7) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        RecorderUtils.copyToClipboard("email", url.substring(7));
                        ViewUtils.showToast(R.string.copy_email_success);
                    }
                    return true;
                }
                //处理微信支付与支付宝支付超链接
                if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startApp?")) {
                    // A failure to start an app is ignored, and returning true keeps the WebView
                    // from loading the link.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                }

                //处理支付宝超链接
                if (isAlipayScheme(url)) {
                    try {
                        final Intent intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // The parsed intent may name a component or carry a selector. Clearing both
                        // and adding BROWSABLE means only activities that accept browsable links can
                        // receive it. If parsing or starting fails, the URL falls through to loadUrl.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any other URL is loaded in this same WebView, and returning true stops the
                // original navigation.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only an increase moves the bar, so a lower value reported later cannot move it
                // back.
                if (progress < newProgress) {
                    progress = newProgress;
                    progressBar.setProgress(progress);
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an external app as a VIEW intent instead of being saved
                // here.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app views the link; the page stays as it is.
                }
            }
        });
    }

    private void loadUrlFromIntent() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }

        // The overlay stays up until onPageFinished or showError hides it.
        showLoading();
        webView.loadUrl(url);
    }

    private void showLoading() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showError() {
        // ViewStub.inflate replaces the stub in the layout, so the inflated view is cached and the
        // stub is looked up only once.
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(R.id.vsb)).inflate();
            ((ViewGroup) errorView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first child of the error view acts as a retry button: it shows loading
                    // again and reloads the page.
                    showLoading();
                    webView.reload();
                }
            });
        }

        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 判断uri是否为支付宝的协议地址
     */
    public boolean isAlipayScheme(final String uri) {
        // contains is case-sensitive, so "platformapi/startApp" does not match. On API levels
        // above M the two parts are also accepted apart, e.g. "platformapi/x/startapp".
        if (uri.contains("platformapi/startapp")) {
            return true;
        } else {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                    && uri.contains("platformapi") && uri.contains("startapp");
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }
}

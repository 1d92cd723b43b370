/*
 * Stand-in for the Google Play in-app billing helper, which can't be had here (it talks to the
 * Play Store's billing service). Setup succeeds, every inventory query answers an empty inventory
 * (nothing bought, no prices), and every purchase is refused as billing unavailable: the app stays
 * unpaid. Answers arrive on the main thread, as the real helper's do.
 */
package com.welnedor.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    boolean setupDone;
    private boolean disposed;
    private boolean debugLogging;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored here, whereas the Play helper keeps the context for binding to
     * the billing service and the key for checking purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case RESULT_OK:
                return "OK";
            case RESULT_BILLING_UNAVAILABLE:
                return "Billing Unavailable";
            default:
                return "Unknown response " + code;
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        log("startSetup");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                listener.onSetupFinished(new PayResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * The Play helper throws IllegalStateException if setup is not done and refuses a call while
     * another async operation runs, but this stub answers before setup and never throws
     * IabAsyncInProgressException.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        log("queryInventoryAsync " + itemSkus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onQueryInventoryFinished(new PayResult(RESULT_OK, "Inventory refresh successful."),
                            new Inventory());
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnPurchaseFinishedListener listener,
                                   String developerPayload) throws IabAsyncInProgressException {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        log("launchPurchaseFlow " + sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new PayResult(RESULT_BILLING_UNAVAILABLE, "No store to buy from."), null);
            }
        });
    }

    /** No purchase screen is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This only sets flags, since no billing service was ever bound.
     */
    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
        setupDone = false;
    }

    public void disposeWhenFinished() {
        disposed = true;
        setupDone = false;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(PayResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(PayResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(PayResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}

/*
 * Runs an Android service that sets up the in-app billing helper, checks whether the
 * "upgrade.pro.v1" item is owned and what it costs, and starts its purchase. onCreate builds the
 * IabHelper, onStartCommand begins setup, and onSetupFinished registers a receiver for
 * purchase-update broadcasts and, unless the cached state is fresh, queries the inventory.
 * onQueryInventoryFinished stores the price and ownership in preferences and fires a one-shot
 * callback. Clients reach the service through PayBinder, whose launchPurchase saves a hash of a
 * random payload that onPurchaseFinished checks before granting pro. Fields and the preference
 * keys "is_pro", "pro_price_gp", "query_inventory" and "pay_load" carry state between these steps.
 */
package com.welnedor.paylib;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.fenmeza.jbase.util.HashUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.AdsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PayService extends Service implements IabHelper.OnSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, PurchaseReceiver.PurchaseListener {

    /**
     * Static and public, so one switch covers every instance; it gates each log call here and is
     * also handed to the helper's debug logging in onStartCommand.
     */
    public static boolean logEnabled = true;

    private static final String TAG = "PayService";

    private PayBinder binder;

    IabHelper iabHelper;

    /**
     * One-shot listener: onQueryInventoryFinished calls it after a successful query and then
     * clears it, so it must be set again for the next query.
     */
    private InventoryCallback callback;

    /**
     * True once a non-empty price came from preferences or a query returned details for the pro
     * item.
     */
    private boolean hasPrice;

    /**
     * Set only after a successful setup while the helper exists; PayBinder.isSetupDone reports it.
     */
    private boolean setupDone;

    private String proPrice;

    // Google Play licensing public key
    String publicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";

    boolean proOwned;

    PurchaseReceiver purchaseReceiver;


    /**
     * Binds the service and starts the Google Play purchase of the pro upgrade from the activity.
     */
    public static void launchPurchaseFlow(final Activity activity, String payLoad, final String appTag, final String analyticsTag) {
        // Binding with BIND_AUTO_CREATE creates the service if needed; once connected, the
        // purchase is handed to the binder and the connection is released.
        bindPayService(activity, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof PayBinder) {
                    ((PayBinder) service).launchPurchase(activity);
                }
                // Unbinding right after the hand-off means the connection serves this one
                // purchase; the service outlives it only if it is also started or bound elsewhere.
                unbindPayService(activity, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * Starting the service runs onStartCommand, which is what triggers billing setup.
     */
    public static void startPayService(Context context) {
        context.startService(new Intent(context, PayService.class));
    }

    public static void bindPayService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, PayService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void showPurchaseFailure(String detailedMessage) {
        ViewUtils.showToast(ResourceIds.StringIds.purchase_failure);
    }

    /**
     * launchPurchase stores only the hash of the payload it sends, so the payload returned with
     * the purchase is hashed the same way before comparing.
     */
    private boolean verifyPurchase(Purchase purchase) {
        String pendingPayLoad = purchase.getDeveloperPayload();
        String originalPayLoad = PrefUtils.get("pay_load", "");
        return originalPayLoad.equals(HashUtils.hash(pendingPayLoad));
    }

    public static void unbindPayService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * Example: a query saved 2 hours ago gives 7,200,000 ms, below the 86,400,000 ms limit, so not
     * stale; with nothing saved the default 0 makes the gap the whole current time, so stale.
     */
    private boolean isInventoryStale() {
        Long lastInquiredTime = PrefUtils.get("query_inventory", 0L);
        return System.currentTimeMillis() - lastInquiredTime > 24 * 60 * 60 * 1000;//24H
    }

    @Override
    public void onPurchasesUpdated() {
        try {
            iabHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if (logEnabled) {
                Log.w(TAG, TAG + String.format(" => queryInventoryAsync: %s", e.getMessage()));
            }
        }
    }

    /**
     * Called to notify that setup is complete.
     *
     * @param result The result of the setup process.
     */

    @Override
    public void onSetupFinished(PayResult result) {
        // Returning before setupDone is set means no receiver is registered and no inventory query
        // runs after a failed setup.
        if (result.isFailure()) {
            if (logEnabled) {
                Log.w(TAG, TAG + String.format(" => onIabSetupFinished: %s", result));
            }
            return;
        }
        if (iabHelper == null) {
            return;
        }
        if (logEnabled) {
            Log.i(TAG, TAG + String.format(" => onIabSetupFinished: %s", result));
        }
        setupDone = true;
        // The receiver calls back into onPurchasesUpdated, so purchases made outside the app also
        // trigger a fresh query.
        purchaseReceiver = new PurchaseReceiver(this);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(purchaseReceiver, filter);

        if (logEnabled) {
            Log.i(TAG, TAG + String.format(" => start query inventory is pro %b", PrefUtils.get("is_pro", false)));
        }
        proPrice = PrefUtils.get("pro_price_gp", "");
        hasPrice = !TextUtils.isEmpty(proPrice);
        // The query is skipped only when all three hold: a cached price, the pro flag, and a query
        // time within 24 hours; users without pro always query.
        if (hasPrice && PrefUtils.get("is_pro", false) && !isInventoryStale()) {
            return;
        }
        try {
            if (logEnabled) {
                Log.i(TAG, TAG + String.format(" => start query inventory"));
            }
            List<String> skuList = new ArrayList<>();
            skuList.add("upgrade.pro.v1");
            // The true flag asks for item details too, so onQueryInventoryFinished can read the
            // price for the single SKU in the list.
            iabHelper.queryInventoryAsync(true, skuList, null, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if (logEnabled) {
                Log.w(TAG, TAG + String.format(" => queryInventoryAsync: %s", e.getMessage()));
            }
        }
    }

    /**
     * Called when an inventory query operation completes.
     *
     * @param result    The result of the operation.
     * @param inventory The inventory.
     */
    @Override
    public void onQueryInventoryFinished(PayResult result, Inventory inventory) {
        if (iabHelper == null) {
            return;
        }
        if (result.isFailure()) {
            if (logEnabled) {
                Log.w(TAG, TAG + String.format(" => onIabSetupFinished: %s", result));
            }
            return;
        }
        // Null when the item was never bought; the ownership check below handles that.
        Purchase purchase = inventory.getPurchase("upgrade.pro.v1");

        SkuDetails skuDetails = inventory.getSkuDetails("upgrade.pro.v1");
        // Without details the price cached earlier stays in proPrice and preferences.
        if (skuDetails != null) {
            proPrice = skuDetails.getPrice();
            PrefUtils.put("pro_price_gp", proPrice);
            hasPrice = true;
        }
        // Only purchase state 0 counts as owned; any other state or no purchase leaves the stored
        // pro flag as it was, since nothing here clears it.
        proOwned = purchase != null && purchase.getPurchaseState() == 0;
        if (proOwned) {
            PrefUtils.put("is_pro", true);
            PrefUtils.put("show_ad", false);
            // Recording the query time is what lets onSetupFinished skip the next query for 24
            // hours.
            PrefUtils.put("query_inventory", System.currentTimeMillis());
            AdsUtil.setBilling(this, true);
        }
        // Reached whether or not pro is owned, but not after a failed query, which returned above.
        if (callback != null) {
            callback.onComplete();
            callback = null;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind; it reads the service's fields directly as an inner
        // class.
        binder = new PayBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so that onStartCommand, which uses it without a null check, always finds it.
        iabHelper = new IabHelper(this, publicKey);
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                // If an async operation is still running, disposal is deferred until it ends
                // instead of being skipped.
                iabHelper.disposeWhenFinished();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        iabHelper.enableDebugLogging(logEnabled);
        // The helper's own flag keeps repeated start commands from running setup twice.
        if (!iabHelper.setupDone) {
            iabHelper.startSetup(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    public interface InventoryCallback {
        void onComplete();
    }

    /**
     * Client-facing handle to the service; it also receives purchase results, so the payload check
     * and pro grant happen here.
     */
    public class PayBinder extends Binder implements IabHelper.OnPurchaseFinishedListener {
        public boolean isSetupDone() {
            return setupDone;
        }

        /**
         * 启动购买流程
         *
         * @param activity 启动购买流程的宿主
         */
        public void launchPurchase(Activity activity) {
            if (iabHelper == null) {
                return;
            }
            if (logEnabled) {
                Log.i(TAG, TAG + String.format(" => start purchase"));
            }
            // Each launch overwrites the stored hash, so only the payload from the latest launch
            // can verify.
            String payLoad = UUID.randomUUID().toString();
            PrefUtils.put("pay_load", HashUtils.hash(payLoad));
            try {
                // Request code 10001 must come back through handleActivityResult from the host
                // activity for the purchase to complete.
                iabHelper.launchPurchaseFlow(activity, "upgrade.pro.v1", 10001, this, payLoad);
            } catch (IabHelper.IabAsyncInProgressException e) {
                if (logEnabled) {
                    Log.w(TAG, TAG + String.format(" => launchPurchase: %s", e.getMessage()));
                }
            } catch (IllegalStateException e) {
                if (logEnabled) {
                    Log.w(TAG, TAG + String.format(" => launchPurchase: %s", e.getMessage()));
                }

                showPurchaseFailure(null);
            }
        }

        public void setCallback(InventoryCallback cb) {
            callback = cb;
        }

        /**
         * Callback that notifies when a purchase is finished.
         *
         * @param result   The result of the purchase.
         * @param purchase 购买的item
         */

        @Override
        public void onPurchaseFinished(PayResult result, Purchase purchase) {
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                if (logEnabled) {
                    Log.w(TAG, TAG + String.format(" => onIabPurchaseFinished: purchase failure %s", result));
                }
                showPurchaseFailure(result.getMessage());
                return;
            }
            // A payload mismatch is handled like a failed purchase: toast and no pro grant.
            if (!verifyPurchase(purchase)) {
                if (logEnabled) {
                    Log.w(TAG, TAG + String.format(" => onIabPurchaseFinished: purchase verification failure"));
                }
                showPurchaseFailure(result.getMessage());
                return;
            }
            // Only the pro item changes preferences; a verified purchase of any other SKU is
            // ignored.
            if (purchase.getSku().equals("upgrade.pro.v1")) {
                PrefUtils.put("is_pro", true);
                PrefUtils.put("show_ad", false);
                PrefUtils.put("query_inventory", System.currentTimeMillis());
                AdsUtil.setBilling(PayService.this, true);
            }
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (iabHelper != null) {
                if (logEnabled) {
                    Log.i(TAG, TAG + String.format(" => handleActivityResult: "));
                }
                // Returns the helper's verdict on whether it handled this result; false when there
                // is no helper.
                return iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
            return false;
        }

        public String getPrice() {
            return proPrice;
        }

        public boolean hasPrice() {
            return hasPrice;
        }

        public void registerSetupListener() {
            // Unlike onStartCommand, this starts setup without checking whether it already ran.
            iabHelper.startSetup(PayService.this);
        }

    }

}

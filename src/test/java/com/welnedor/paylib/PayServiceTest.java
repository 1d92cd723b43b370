/*
 * Checks how PayService's billing results set the app's pro and ad flags. One test runs the
 * service's start, its inventory query and a purchase flow that fails, and expects the unpaid
 * state after each. The other feeds a purchase result and then an inventory result straight to the
 * service. The unpaid state is read from the PrefUtils keys is_pro and show_ad and from
 * AdsUtil.isBuy.
 */
package com.welnedor.paylib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.AdsUtil;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // A new process starts with the ad SDK's ads on; this one goes on to the next test.
        com.ads.center.AdCenter.setEnableAds(true);
    }

    private static void assertUnpaid() {
        assertFalse(PrefUtils.get("is_pro", false));
        assertTrue(PrefUtils.get("show_ad", true));
        assertFalse(AdsUtil.isBuy(RuntimeEnvironment.getApplication(), "a"));
    }

    @Test
    public void serviceStartsQueriesTheInventoryAndAPurchaseEndsRefusedAndUnpaid() {
        ServiceController<PayService> controller = Robolectric.buildService(PayService.class).create();
        PayService.PayBinder binder = (PayService.PayBinder) controller.get().onBind(new Intent(app, PayService.class));
        final boolean[] queried = new boolean[1];
        // The callback is set before startCommand so that the finished inventory query is seen.
        binder.setCallback(new PayService.InventoryCallback() {
            @Override
            public void onComplete() {
                queried[0] = true;
            }
        });
        controller.startCommand(0, 1);
        // Idling the main looper lets setup and the query finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binder.isSetupDone());
        assertTrue(queried[0]);
        assertUnpaid();

        // Routes bindService for PayService to this binder, so the purchase flow reaches the
        // service under test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PayService.class), binder);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayService.launchPurchaseFlow(activity, "trans", "token", "uid");
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase fails here, reported by the purchase_failure toast, and nothing is turned
        // on.
        assertEquals(app.getString(R.string.purchase_failure), ShadowToast.getTextOfLatestToast());
        assertUnpaid();
    }

    @Test
    public void onlyAVerifiedProPurchaseTurnsProOnAndAdsOff() {
        PayService service = Robolectric.buildService(PayService.class).create().get();
        PayService.PayBinder binder = (PayService.PayBinder) service.onBind(new Intent(app, PayService.class));
        // The stored pay_load does not match the purchase's "payload", so this successful purchase
        // result is not taken.
        PrefUtils.put("pay_load", "another payload's hash");
        binder.onPurchaseFinished(new PayResult(IabHelper.RESULT_OK, "OK"),
                new Purchase("inapp", "upgrade.pro.v1", "payload", 0));
        assertUnpaid();

        // Paid by the test's own code: an inventory that holds the pro upgrade.
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("inapp", "upgrade.pro.v1", "payload", 0));
        // An inventory holding upgrade.pro.v1 sets is_pro, clears show_ad and makes AdsUtil.isBuy
        // true.
        service.onQueryInventoryFinished(new PayResult(IabHelper.RESULT_OK, "OK"), inventory);
        assertTrue(PrefUtils.get("is_pro", false));
        assertFalse(PrefUtils.get("show_ad", true));
        assertTrue(AdsUtil.isBuy(app, "a"));
    }
}

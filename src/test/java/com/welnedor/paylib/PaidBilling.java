package com.welnedor.paylib;

import org.robolectric.Robolectric;

/**
 * Tests only: the store answers the pay service's inventory query with pro bought, as a paid
 * user's would.
 */
public final class PaidBilling {

    private PaidBilling() {
    }

    public static void buyPro() {
        PayService service = Robolectric.buildService(PayService.class).create().get();
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("inapp", "upgrade.pro.v1", "", 0));
        service.onQueryInventoryFinished(new PayResult(IabHelper.RESULT_OK, "Inventory refresh successful."), inventory);
    }
}

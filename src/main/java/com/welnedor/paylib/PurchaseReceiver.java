/*
 * Forwards every broadcast it receives to a listener, ignoring a null one; PayService registers it
 * for purchase-update broadcasts so each one triggers a fresh inventory query.
 */
package com.welnedor.paylib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver {

    private final PurchaseListener listener;

    public PurchaseReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }

    public interface PurchaseListener {

        void onPurchasesUpdated();

    }

}

/*
 * Stand-in for the Google Play in-app billing helper (see IabHelper): a purchase record. The
 * stand-in never makes one, since nothing is ever bought.
 */
package com.welnedor.paylib;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final int purchaseState;

    Purchase(String itemType, String sku, String developerPayload, int purchaseState) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** 0 means purchased. */
    public int getPurchaseState() {
        return purchaseState;
    }
}

/*
 * Stand-in for the Google Play in-app billing helper (see IabHelper): a product's listing. The
 * stand-in lists no products.
 */
package com.welnedor.paylib;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}

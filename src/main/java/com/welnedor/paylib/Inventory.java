package com.welnedor.paylib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of Google Play in-app billing products.
 */

public class Inventory {

    /**
     * All in-app SKUs, mapped by SKU -&gt; {@link SkuDetails}.
     */
    Map<String, SkuDetails> skuDetails;

    /**
     * All purchases, mapped by SKU -&gt; {@link Purchase}.
     */
    Map<String, Purchase> purchases;

    Inventory() {
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();
    }

    /**
     * Returns the listed details for an in-app product.
     *
     * @param sku The sku for the product about which information is being requested.
     * @return The {@link SkuDetails} for the specified sku.
     * Returns null if the sku is not found in the <code>Inventory</code>.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Add the specified purchase to the inventory.
     *
     * @param purchase the {@link Purchase} to add to the <code>Inventory</code>.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     *
     * @param sku the sku of the product you wish to retrieve information on.
     * @return The product's {@link Purchase}, or null if there is no such
     * purchase in the <code>Inventory</code>.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Adds a {@link SkuDetails} to the <code>Inventory</code>,
     * so that it can then be queried.
     *
     * @param details The {@link SkuDetails} of the product to be added.
     */
    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    /**
     * Returns a list of all owned product SKUs from the
     * provided purchase type.
     *
     * @param itemType
     *         The type of purchase.
     *
     * @return A list of {@link String} of the given type.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

}

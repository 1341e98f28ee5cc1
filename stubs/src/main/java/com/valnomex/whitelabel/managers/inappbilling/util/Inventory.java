// Stand-in for Google Play billing (IabHelper sample classes): the owned purchases and their product details.
package com.valnomex.whitelabel.managers.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory(Map<String, Purchase> owned) {
        for (Purchase purchase : owned.values()) {
            purchases.put(purchase.getSku(), purchase);
            // Every owned sku gets the same fixed price and currency here instead of details
            // fetched from the store.
            skuDetails.put(purchase.getSku(),
                    new SkuDetails(IabHelper.STUB_PRICE_MICROS, IabHelper.STUB_CURRENCY));
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}

// Stand-in for Google Play billing (IabHelper sample classes): one purchase with its signed receipt.
package com.valnomex.whitelabel.managers.inappbilling.util;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;

    Purchase(String sku, String orderId, int purchaseState, String originalJson, String signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /**
     * This getter is package-private here, unlike the public getSku of the real sample class.
     */
    String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}

// Stand-in for Google Play billing (IabHelper sample classes): no Play store here, so every purchase
// ends unpaid (response 6) unless a test calls setTestPurchasesPaid(true); a paid purchase then gets
// a receipt that the stand-in server's check accepts (signature = lowercase hex SHA-256 of
// originalJson + "stub-billing-key"). Results are handed to the listeners at once.
package com.valnomex.whitelabel.managers.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the real sample class, which takes a base64 public key in a two-argument constructor and
 * uses it to check each receipt's RSA signature, this stub takes only a Context and never checks a
 * signature.
 */
public class IabHelper {

    private static final String TAG = "IabHelper(stand-in)";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    static final String SIGNING_KEY = "stub-billing-key";
    static final long STUB_PRICE_MICROS = 49000000L;
    static final String STUB_CURRENCY = "SEK";

    /** Test-only switch; app code never sets it. */
    private static volatile boolean testPurchasesPaid = false;

    /** Bought and not yet consumed, by sku; like the Play account, it outlives each helper. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    private String asyncOperation;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public static void setTestPurchasesPaid(boolean paid) {
        testPurchasesPaid = paid;
    }

    public IabHelper(Context context) {
    }

    /**
     * The real sample binds to the Play billing service first and can report that billing is
     * unavailable, but setup here always succeeds, even without a Play store.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStart("launchPurchaseFlow");
        IabResult result;
        Purchase purchase = null;
        synchronized (owned) {
            if (owned.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
            } else if (!testPurchasesPaid) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid (billing stand-in): " + sku);
            } else {
                purchase = paidPurchase(sku);
                owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        Log.d(TAG, "launchPurchaseFlow " + sku + " -> " + result);
        // The operation ends here at once, while in the real sample a launched purchase stays in
        // progress until handleActivityResult sees its result, and meanwhile a second call fails.
        asyncOperation = null;
        listener.onIabPurchaseFinished(result, purchase);
    }

    /** Purchase results are delivered at launch, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStart("queryInventory");
        Inventory inventory;
        synchronized (owned) {
            inventory = new Inventory(owned);
        }
        asyncOperation = null;
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStart("consume");
        boolean removed;
        synchronized (owned) {
            removed = purchase != null && owned.remove(purchase.getSku()) != null;
        }
        asyncOperation = null;
        listener.onConsumeFinished(purchase, removed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
    }

    private void flagStart(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException(operation + " refused: " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private static Purchase paidPurchase(String sku) {
        String orderId = "stub-order-" + UUID.randomUUID();
        String json = "{\"orderId\":" + JSONObject.quote(orderId) + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":" + JSONObject.quote("stub-token-" + UUID.randomUUID()) + "}";
        return new Purchase(sku, orderId, 0, json, sha256Hex(json + SIGNING_KEY));
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

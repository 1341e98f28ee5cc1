/*
 * Runs one Google Play in-app purchase, from billing setup to server verification, and reports the
 * outcome as a boolean to its callback. begin creates the IabHelper and assigns a request code.
 * When setup succeeds, startPurchase fetches a nonce through PurchaseVerifier and then launches
 * the billing flow. The host must pass the activity result to handleActivityResult, which lets the
 * helper call purchaseListener. After a successful purchase the inventory is queried for price
 * details to send analytics, the item is consumed, and the receipt is verified with the server
 * using the nonce. An item that is already owned is looked up, consumed, and the purchase is
 * started again. Failures report false, and most of them also show an error message.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.inappbilling.util.IabHelper;
import com.valnomex.whitelabel.managers.inappbilling.util.IabResult;
import com.valnomex.whitelabel.managers.inappbilling.util.Inventory;
import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;
import com.valnomex.whitelabel.managers.inappbilling.util.SkuDetails;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class PurchaseFlow {

    private static final String TAG = PurchaseFlow.class.getSimpleName();

    /**
     * Static, so every flow gets a distinct request code, counting up from 10091 across all
     * instances.
     */
    private static AtomicInteger requestCounter = new AtomicInteger(10091);

    private BaseActivity activity;
    private IabHelper iabHelper;
    /**
     * Zero until begin runs; UnlockFlow compares it with incoming activity results.
     */
    private int requestCode;
    private boolean disposed = false;

    private final ValueCallback<Boolean> callback;
    private final String purchaseSku;
    private final String analyticsSku;
    private final String itemTitle;
    private final String issueKey;
    /**
     * True for the four-argument constructor and false for the issue constructor; it selects the
     * analytics category and whether the "Unlocked Magazine" event is sent.
     */
    private final boolean subscription;

    /**
     * Set by the nonce fetch before launch and sent with the receipt at verification; a null value
     * blocks verification in verifyListener.
     */
    private Long nonce;

    /**
     * Constructor for non-issue purchases.
     */
    PurchaseFlow(ValueCallback<Boolean> callback, String purchaseSku, String analyticsSku, String itemTitle) {
        this.subscription = true;
        this.callback = callback;
        this.purchaseSku = purchaseSku;
        this.analyticsSku = analyticsSku;
        this.itemTitle = itemTitle;
        this.issueKey = null;
    }

    /**
     * Constructor for purchases of issues.
     */
    PurchaseFlow(ValueCallback<Boolean> callback, String purchaseSku, String analyticsSku, String itemTitle, String issueKey) {
        this.subscription = false;
        this.callback = callback;
        this.purchaseSku = purchaseSku;
        this.analyticsSku = analyticsSku;
        this.itemTitle = itemTitle;
        this.issueKey = issueKey;
    }

    private void showError(int resId) {
        activity.showMessage(resId);
    }

    /**
     * Runs once setup of the billing helper ends; only a successful setup goes on to the purchase.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Logger.debug(TAG, "OnIabSetupFinishedListener result: " + result);

            if (disposed) {
                callback.onValue(false);
            } else if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                Logger.warn(TAG, "Problem setting up in-app billing.");
                callback.onValue(false);
            } else {
                startPurchase();
            }
        }
    };

    /**
     * Also entered again from consumeListener after an owned item was consumed, so every attempt
     * fetches a fresh nonce.
     */
    private void startPurchase() {
        if (iabHelper == null) {
            Logger.error(TAG, "Trying to start purchaseFlow with a null IabHelper!");
            callback.onValue(false);
            return;
        }

        if (disposed) {
            callback.onValue(false);
            return;
        }

        PurchaseVerifier.fetchNonce(new ValueCallback<Long>() {
            @Override
            public void onValue(Long value) {
                if (disposed) {
                    callback.onValue(false);
                    return;
                }

                nonce = value;

                // A null nonce means the fetch failed, and the code falls through to the generic
                // error below.
                if (nonce != null) {
                    // -2 is returned when the product is already subscribed to
                    if (nonce == -2L) {
                        showError(R.string.alert_already_subscribed);
                        callback.onValue(false);
                        return;
                    }

                    try {
                        // Returns on a successful launch; a launch rejected because another
                        // operation is running falls through to the generic error.
                        iabHelper.launchPurchaseFlow(activity, purchaseSku, requestCode, purchaseListener);
                        return;
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }

                showError(R.string.alert_unexpected_error);
                callback.onValue(false);
            }
        }, analyticsSku);
    }

    /**
     * Gets the billing result after handleActivityResult hands the activity result to the helper.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Logger.debug(TAG, "OnIabPurchaseFinishedListener result: " + result);

            if (iabHelper == null) {
                callback.onValue(false);
                return;
            }

            if (result.isFailure()) {
                Logger.error(TAG, "Failed to purchase item: " + result);

                switch (result.getResponse()) {
                    // the user cancelled the purchase
                    case -1005:
                    case 1:
                        Logger.debug(TAG, "PurchaseFlow canceled.");
                        callback.onValue(false);
                        return;
                    // the item is already owned
                    case 7:
                        Logger.warn(TAG, "Item already owned. Need to consume it and restart the purchaseFlow.");
                        try {
                            iabHelper.queryInventoryAsync(inventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Logger.debug(TAG, e);
                            showError(R.string.alert_unexpected_error);
                            callback.onValue(false);
                        }
                        return;
                    // Any other failure code is shown as a Google Play purchase failure.
                    default:
                        Logger.warn(TAG, result.getMessage());
                        showError(R.string.alert_purchase_failed_by_google_play);
                        callback.onValue(false);
                        return;
                }
            }

            // Even after a successful purchase, the inventory is queried first only to get the
            // price for analytics; consumption follows whether or not that query succeeds.
            try {
                // Query inventory for SkuDetails.
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isSuccess()) {
                            SkuDetails skuDetails = inventory.getSkuDetails(purchaseSku);

                            if (skuDetails != null && purchase != null) {
                                // Micro-units are converted to currency units, then reduced by 20%
                                // and then by 30%. Example: 49,000,000 micros gives 49.0, then
                                // 39.2, then 27.44. The tax field receives the rate 0.20, not an
                                // amount.
                                double revenue = skuDetails.getPriceAmountMicros() / 1000000.0;
                                double tax = 0.20;

                                revenue *= (1.0 - tax);

                                double royaltyTax = 0.30;

                                revenue *= (1.0 - royaltyTax);

                                Map<String, String> analyticsTransaction = new HitBuilders.TransactionBuilder()
                                        .setTransactionId(purchase.getOrderId())
                                        .setAffiliation("Google Play")
                                        .setRevenue(revenue)
                                        .setTax(tax)
                                        .setShipping(0.0)
                                        .setCurrencyCode(skuDetails.getPriceCurrencyCode()).build();

                                Map<String, String> analyticsTransactionItem = new HitBuilders.ItemBuilder()
                                        .setTransactionId(purchase.getOrderId())
                                        .setName(itemTitle)
                                        .setSku(analyticsSku)
                                        .setCategory(subscription ? "Subscription" : "Issue")
                                        .setPrice(revenue)
                                        .setQuantity(1L)
                                        .setCurrencyCode(skuDetails.getPriceCurrencyCode()).build();

                                GoogleAnalyticsManager.getInstance().sendAll(analyticsTransaction);
                                GoogleAnalyticsManager.getInstance().sendAll(analyticsTransactionItem);

                                // The purchase event is labelled "Guest" or "User" depending on
                                // the login type.
                                if (LoginManager.getInstance().isLoggedIn(Credentials.AccountType.Guest))
                                    GoogleAnalyticsManager.getInstance().sendGlobal(
                                            new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
                                                    .setLabel("Guest").build());
                                else
                                    GoogleAnalyticsManager.getInstance().sendGlobal(
                                            new HitBuilders.EventBuilder("Action Performed", "Purchase Made")
                                                    .setLabel("User").build());

                                // Only issue purchases also send the paid-unlock event, labelled
                                // with the item title.
                                if (!subscription)
                                    GoogleAnalyticsManager.getInstance().sendAll(
                                            new HitBuilders.EventBuilder("Unlocked Magazine", "Paid")
                                                    .setLabel(itemTitle).build());
                            }
                        }

                        // Consuming leads to verifyListener, which does the server check and
                        // reports the final result.
                        try {
                            // Consume item and forward result
                            iabHelper.consumeAsync(purchase, verifyListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Logger.debug(TAG, e);
                            showError(R.string.alert_unexpected_error);
                            callback.onValue(false);
                        }
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.debug(TAG, e);
                showError(R.string.alert_unexpected_error);
                callback.onValue(false);
            }
        }
    };

    /**
     * Used only in the already-owned path: it finds the existing purchase of this SKU so it can be
     * consumed.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.debug(TAG, "QueryInventoryFinishedListener result: " + result.getMessage());

            if (result.isSuccess()) {
                // Check if the issue is owned
                Purchase purchase = inventory.getPurchase(purchaseSku);

                if (purchase != null) {
                    try {
                        // Consume purchase and restart purchaseFlow.
                        iabHelper.consumeAsync(purchase, consumeListener);
                        return;
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Logger.error(TAG, Log.getStackTraceString(e));
                    }
                }
            }

            // Something went wrong, return false.
            callback.onValue(false);
        }
    };

    /**
     * Ends the already-owned path: after a successful consume the whole flow starts over with a
     * new nonce.
     */
    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.debug(TAG, "OnConsumeFinishedListener result: " + result);

            if (result.isFailure()) {
                // Failure by some reason. Returning false.
                Logger.debug(TAG, "Failed to consume item.");
                Logger.warn(TAG, result.getMessage());
                callback.onValue(false);
            } else {
                // Item was consumed. Restart the purchaseFlow.
                Logger.debug(TAG, "Restarting the purchaseFlow.");
                startPurchase();
            }
        }
    };

    /**
     * Runs after the consume at the end of a successful purchase. A consume failure is only
     * logged, and verification still goes ahead.
     */
    private IabHelper.OnConsumeFinishedListener verifyListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            Logger.debug(TAG, "OnConsumeFinishedListener: " + result);

            if (result.isFailure())
                Logger.warn(result.getMessage());

            // We have to still check if signedData is filled when we get a IabResult.SUCCESS!!!
            if (TextUtils.isEmpty(purchase.getOriginalJson())) {
                Logger.error(TAG, "SignedData is EMPTY, ignoring valnomexVerifyPurchase()");
                callback.onValue(false);
            } else if (TextUtils.isEmpty(purchase.getSignature())) {
                Logger.error(TAG, "Signature is EMPTY, ignoring valnomexVerifyPurchase()");
                callback.onValue(false);
            } else if(nonce == null){
                Logger.error(TAG, "Nonce is NULL, ignoring valnomexVerifyPurchase()");
                callback.onValue(false);
            } else {
                Logger.debug(TAG, "Verifying receipt with valnomex.");
                Logger.debug(TAG, purchase.toString());

                // Verify with valnomex
                PurchaseVerifier.verifyPurchase(new ValueCallback<PurchaseVerifier.PurchaseInfo>() {
                    @Override
                    public void onValue(PurchaseVerifier.PurchaseInfo info) {
                        if (info == null) {
                            // The server returned no info. The receipt, nonce and issue key are
                            // stored only when the purchase state is 0, and the user sees an
                            // unlock failure in either case.
                            if (purchase.getPurchaseState() == 0) {
                                Logger.warn(TAG, "FAILED TO SYNC, storing signedData, signature and nonce.");
                                PendingVerificationStore.addVerification(purchase.getOriginalJson(), purchase.getSignature(), nonce, issueKey);
                            }

                            showError(R.string.alert_purchase_failed_to_unlock_product);
                            callback.onValue(false);
                        } else {
                            callback.onValue(true);
                        }
                    }
                }, purchase.getOriginalJson(), purchase.getSignature(), nonce);
            }
        }
    };

    /**
     * Returns 0 until begin has assigned a code.
     */
    int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the request code, or null after reporting false when this flow has already begun or
     * is disposed, so each instance can begin only once.
     */
    Integer begin(BaseActivity activity) {
        if (iabHelper != null) {
            callback.onValue(false);
            return null;
        }

        if (disposed) {
            callback.onValue(false);
            return null;
        }

        this.activity = activity;
        this.requestCode = requestCounter.getAndIncrement();
        this.iabHelper = new IabHelper(activity);
        // Setup is asynchronous; the rest of the flow continues from setupListener.
        iabHelper.startSetup(setupListener);
        return this.requestCode;
    }

    /**
     * Forwards the result to the helper with this flow's stored request code. It returns true when
     * the helper accepts it, and purchaseListener then continues the flow.
     */
    boolean handleActivityResult(int resultCode, Intent data) {
        if (iabHelper == null) {
            callback.onValue(false);
            return false;
        }

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            showError(R.string.alert_unexpected_error);
            callback.onValue(false);
            return false;
        }

        return true;
    }
}

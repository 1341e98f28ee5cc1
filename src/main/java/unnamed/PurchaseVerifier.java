/*
 * Static helpers that exchange purchase data with the backend through ApiClient. fetchNonce asks
 * for a nonce for a product, passes status 103 on as -2 and other failures as null. verifyPurchase
 * posts the signed receipt, signature and nonce through postVerification. That method reduces the
 * server's JSON reply to an integer code: -5 for no reply or an unparsable reply, and -1 when
 * "code" is absent. Only code 100 leads to parsing the signed data into a PurchaseInfo; every
 * other outcome gives the callback null.
 */
package unnamed;

import android.util.Log;

import com.valnomex.whitelabel.managers.inappbilling.util.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier {

    private static final String TAG = PurchaseVerifier.class.getSimpleName();

    /**
     * Holds the fields read from the signed purchase JSON once the server accepts it.
     */
    public static class PurchaseInfo {

        public Consts.PurchaseState state;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public PurchaseInfo(Consts.PurchaseState state, String notificationId, String productId,
                            String orderId, long purchaseTime, String developerPayload) {
            this.state = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    /**
     * With a null callback or product id, the method logs and returns without ever calling the
     * callback.
     */
    public static void fetchNonce(final ValueCallback<Long> callback, String valnomexProductId) {
        if (callback == null || valnomexProductId == null) {
            Logger.warn("Neither onCompletedRunnable or valnomexProductId can't be null when making the ValnomexNonce!");
            return;
        }

        ApiClient.makeValnomexNonce(new ValueCallback<NonceResponse>() {
            @Override
            public void onValue(NonceResponse response) {

                if (response.isSuccess()) {
                    callback.onValue(response.getNonce());
                } else {
                    Log.e(TAG, "Failed to make Valnomex Nonce, response code: " + response.getStatusCode());
                    // status 103 is reported to the caller as nonce -2 (already subscribed)
                    if (response.getStatusCode() == 103) {
                        callback.onValue(-2L);
                    } else {
                        callback.onValue(null);
                    }
                }
            }
        }, valnomexProductId);
    }

    /**
     * A null signedData gives null at once without contacting the server. The nonce is a
     * primitive, so callers must pass a non-null value.
     */
    public static void verifyPurchase(
            final ValueCallback<PurchaseInfo> callback, final String signedData, final String signature, final long nonce) {
        if (signedData == null) {
            Logger.error("SignedData or signature is null!");
            callback.onValue(null);
            return;
        }

        postVerification(new ValueCallback<Integer>() {
            @Override
            public void onValue(Integer result) {
                // 100 means the server accepted the receipt
                if (result == 100) {
                    // A missing purchaseState, productId or purchaseTime throws JSONException,
                    // which ends in a null result; orderId defaults to an empty string, and
                    // notificationId and developerPayload default to null.
                    try {
                        JSONObject json = new JSONObject(signedData);
                        int purchaseState = json.getInt("purchaseState");
                        String productId = json.getString("productId");
                        long purchaseTime = json.getLong("purchaseTime");
                        String orderId = json.optString("orderId", "");
                        String notificationId = json.optString("notificationId", null);
                        String developerPayload = json.optString("developerPayload", null);

                        PurchaseInfo info = new PurchaseInfo(
                                Consts.PurchaseState.valueOf(purchaseState),
                                notificationId,
                                productId,
                                orderId,
                                purchaseTime,
                                developerPayload);

                        callback.onValue(info);
                        return;
                    } catch (JSONException e) {
                        Logger.debug(e);
                    }
                }

                callback.onValue(null);
            }
        }, signedData, signature, nonce);
    }

    /**
     * Always calls back with a code: the server's value, -1 when the reply has no "code" field, or
     * -5 when there is no reply or it is not valid JSON.
     */
    private static void postVerification(final ValueCallback<Integer> callback, final String signedData, final String signature, final long nonce) {

        ApiClient.verifyPurchase(new ValueCallback<String>() {
            @Override
            public void onValue(String result) {
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int code = json.optInt("code", -1);
                        callback.onValue(code);
                    } catch (JSONException e) {
                        Logger.error(Log.getStackTraceString(e));
                        callback.onValue(-5);
                    }
                } else {
                    callback.onValue(-5);
                }
            }
        }, signedData, signature, nonce);
    }
}

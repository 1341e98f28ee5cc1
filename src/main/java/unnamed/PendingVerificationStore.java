/*
 * Keeps purchase verifications that still await confirmation as a JSON array in one
 * shared-preferences string. Each entry holds signed data, a signature, a nonce and a product id.
 * Every operation loads the whole array, changes it and writes the whole array back. A missing or
 * unparsable stored value counts as an empty list.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingVerificationStore {

    /**
     * Entries that are not JSON objects are logged and skipped.
     */
    public static ArrayList<PendingVerificationStore.PendingVerification> getAll() {
        ArrayList<PendingVerificationStore.PendingVerification> result = new ArrayList<>();
        JSONArray all = loadArray();
        for (int i = 0; i < all.length(); i++) {
            try {
                result.add(new PendingVerification(all.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        return result;
    }

    /**
     * Keeps each entry whose product id differs, so every entry with this id goes at once, and
     * entries that are not objects are dropped. An entry without an id reads as "" and only
     * matches an empty productId.
     */
    public static void removeVerification(String productId) {
        JSONArray all = loadArray();
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            try {
                JSONObject object = all.getJSONObject(i);
                String currentProductId = object.optString("valnomex_product_id", "");
                if (!currentProductId.equals(productId)) {
                    result.put(all.get(i));
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        saveAll(result);
    }

    /**
     * Appends without looking for an existing entry with the same product id; removeVerification
     * later removes all such entries together.
     */
    public static void addVerification(String signedData, String signature, long nonce, String productId) {
        JSONArray ja = loadArray();
        try {
            ja.put(new PendingVerification(signedData, signature, nonce, productId).toJson());
            saveAll(ja);
        } catch (JSONException e) {
            Logger.warn(e);
        }
    }

    private static void saveAll(JSONArray array) {
        // apply() updates the in-memory preferences at once, so the next loadArray already sees
        // this array.
        SettingsManager.getInstance().getPreferences().edit().putString("pending_verifications", array.toString()).apply();
    }

    private static JSONArray loadArray() {
        String rawValue = SettingsManager.getInstance().getPreferences().getString("pending_verifications", null);
        if (rawValue == null) {
            return new JSONArray();
        } else {
            try {
                return new JSONArray(rawValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return new JSONArray();
            }
        }
    }

    public static class PendingVerification {
        String signedData;
        String signature;
        long nonce;
        String productId;

        PendingVerification(String signedData, String signature, long nonce, String productId) {
            this.signedData = signedData;
            this.signature = signature;
            this.nonce = nonce;
            this.productId = productId;
        }

        /**
         * Missing string fields become empty strings. The nonce is stored as a decimal string and
         * becomes 0 when it cannot be parsed.
         */
        PendingVerification(JSONObject json) {
            this.signedData = json.optString("signed_data", "");
            this.signature = json.optString("signature", "");
            this.productId = json.optString("valnomex_product_id", "");
            try {
                this.nonce = Long.parseLong(json.optString("nonce", "0"));
            } catch (NumberFormatException e) {
                Logger.error(e);
                this.nonce = 0;
            }
        }

        /**
         * Null fields are written as empty strings and the nonce as a string, which is the form
         * the JSON constructor reads back.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("valnomex_product_id", productId == null ? "" : productId)
                    .put("signed_data", signedData == null ? "" : signedData)
                    .put("signature", signature == null ? "" : signature)
                    .put("nonce", Long.toString(nonce));
        }
    }
}

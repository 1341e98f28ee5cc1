// Stand-in for Google Play billing (IabHelper sample classes): the purchase states of a receipt.
package com.valnomex.whitelabel.managers.inappbilling.util;

public class Consts {

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** 0, 1 and 2 as in the receipt's purchaseState; anything else counts as CANCELED. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}

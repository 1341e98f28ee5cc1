package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subscription on sale: its duration and price as shown, the Google Play sku, the product on
 * the publisher's server and the number of issues it brings.
 */
public class Subscription {

    @Expose
    @SerializedName("duration")
    private String mDuration;

    @Expose
    @SerializedName("price")
    private String mPrice;

    @Expose
    @SerializedName("sku")
    private String mSku;

    @Expose
    @SerializedName("valnomex_id")
    private String mValnomexId;

    @Expose
    @SerializedName("issue_count")
    private Integer mIssueCount;

    @Expose
    @SerializedName("product_id")
    private String mProductId;

    public String getDuration() {
        return mDuration == null ? "" : mDuration;
    }

    public String getPrice() {
        return mPrice == null ? "" : mPrice;
    }

    public String getSku() {
        return mSku;
    }

    public String getValnomexId() {
        return mValnomexId;
    }

    public int getIssueCount() {
        return mIssueCount == null ? 0 : mIssueCount;
    }

    public String getProductId() {
        return mProductId == null ? "" : mProductId;
    }
}

package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.DeviceUtils;

/**
 * An issue as the store, a category page or a search lists it. "owned" is the server's word for
 * the user who asked (bought, free and unlocked, or in a subscription); an unlock on the device
 * marks it unlocked at once, until the next load brings the server's word.
 */
public class Magazine implements Parcelable {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("cover_url")
    private String mCoverUrl;

    /** A smaller cover for phones. */
    @Expose
    @SerializedName("thumb_url")
    private String mThumbUrl;

    @Expose
    @SerializedName("owned")
    private Boolean mOwned;

    @Expose
    @SerializedName("free")
    private Boolean mFree;

    @Expose
    @SerializedName("preview_disabled")
    private Boolean mPreviewDisabled;

    @Expose
    @SerializedName("price_label")
    private String mPriceLabel;

    /** The Google Play product. */
    @Expose
    @SerializedName("sku")
    private String mSku;

    /** The product on the publisher's server (nonces, free unlocks). */
    @Expose
    @SerializedName("valnomex_id")
    private String mValnomexId;

    @Expose
    @SerializedName("issue_key")
    private String mIssueKey;

    private transient boolean mUnlocked;

    public Magazine() {
    }

    protected Magazine(Parcel source) {
        mId = source.readString();
        mTitle = source.readString();
        mCoverUrl = source.readString();
        mThumbUrl = source.readString();
        mOwned = source.readInt() == 1;
        mFree = source.readInt() == 1;
        mPreviewDisabled = source.readInt() == 1;
        mPriceLabel = source.readString();
        mSku = source.readString();
        mValnomexId = source.readString();
        mIssueKey = source.readString();
        mUnlocked = source.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mCoverUrl);
        dest.writeString(mThumbUrl);
        dest.writeInt(mOwned != null && mOwned ? 1 : 0);
        dest.writeInt(isFree() ? 1 : 0);
        dest.writeInt(isPreviewDisabled() ? 1 : 0);
        dest.writeString(mPriceLabel);
        dest.writeString(mSku);
        dest.writeString(mValnomexId);
        dest.writeString(mIssueKey);
        dest.writeInt(mUnlocked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCoverUrl() {
        return mCoverUrl == null ? "" : mCoverUrl;
    }

    /**
     * Phones get the smaller cover when the server gives one; tablets the full one.
     */
    public String getCoverUrl(Context context) {
        if (!DeviceUtils.isTablet(context) && !DeviceUtils.isEmpty(mThumbUrl)) {
            return mThumbUrl;
        }
        return getCoverUrl();
    }

    /** The image a row shows for this issue. */
    public String getDisplayUrl(Context context) {
        return getCoverUrl(context);
    }

    public String getImageUrl() {
        return getCoverUrl();
    }

    public boolean isOwned() {
        return (mOwned != null && mOwned) || mUnlocked;
    }

    public boolean isUnlocked() {
        return mUnlocked;
    }

    public void setUnlocked(boolean unlocked) {
        mUnlocked = unlocked;
    }

    public boolean isPreviewDisabled() {
        return mPreviewDisabled != null && mPreviewDisabled;
    }

    public boolean isFree() {
        return mFree != null && mFree;
    }

    public String getPriceLabel() {
        return mPriceLabel == null ? "" : mPriceLabel;
    }

    public String getSku() {
        return mSku;
    }

    public String getValnomexId() {
        return mValnomexId;
    }

    public String getIssueKey() {
        return mIssueKey;
    }

    /**
     * Receipts waiting for verification are stored under the issue key, so that is the product id
     * they are looked up by.
     */
    public String getProductId() {
        return getIssueKey();
    }

    public static final Parcelable.Creator<Magazine> CREATOR = new Parcelable.Creator<Magazine>() {
        @Override
        public Magazine createFromParcel(Parcel source) {
            return new Magazine(source);
        }

        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };
}

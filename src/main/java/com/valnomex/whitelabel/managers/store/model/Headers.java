package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The store's banner: one image for all orientations or one per orientation, and the link a tap
 * opens.
 */
public class Headers {

    @Expose
    @SerializedName("image_url")
    private String mImageUrl;

    @Expose
    @SerializedName("portrait_image_url")
    private String mPortraitImageUrl;

    @Expose
    @SerializedName("landscape_image_url")
    private String mLandscapeImageUrl;

    @Expose
    @SerializedName("link")
    private String mLink;

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getPortraitImageUrl() {
        return mPortraitImageUrl;
    }

    public String getLandscapeImageUrl() {
        return mLandscapeImageUrl;
    }

    public String getLink() {
        return mLink;
    }
}

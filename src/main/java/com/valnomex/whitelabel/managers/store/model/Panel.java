package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A web panel on top of the store: its page and its height as a share of its width.
 */
public class Panel {

    private static final float DEFAULT_HEIGHT_RATIO = 0.25f;

    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("height_ratio")
    private Float mHeightRatio;

    public String getUrl() {
        return mUrl;
    }

    public float getHeightRatio() {
        if (mHeightRatio == null) {
            mHeightRatio = DEFAULT_HEIGHT_RATIO;
        }
        return mHeightRatio;
    }
}

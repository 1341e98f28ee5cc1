package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link button of the store: opened in the browser when external, else in an in-app page;
 * embedded links open without the page's own frame; some ask the user first.
 */
public class ExternalButton {

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("url")
    private String mUrl;

    @Expose
    @SerializedName("external")
    private Boolean mExternal;

    @Expose
    @SerializedName("embedded")
    private Boolean mEmbedded;

    @Expose
    @SerializedName("confirmation")
    private Boolean mConfirmation;

    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isExternal() {
        return mExternal != null && mExternal;
    }

    public boolean isEmbedded() {
        return mEmbedded != null && mEmbedded;
    }

    public boolean needsConfirmation() {
        return mConfirmation != null && mConfirmation;
    }
}

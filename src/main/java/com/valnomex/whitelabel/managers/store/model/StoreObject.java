package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The store page as the server sends it for the current user: panels, the banner, the store
 * buttons and the categories with their first issues.
 */
public class StoreObject {

    @Expose
    @SerializedName("panels")
    private List<Panel> mPanels;

    @Expose
    @SerializedName("headers")
    private Headers mHeaders;

    @Expose
    @SerializedName("buttons")
    private Buttons mButtons;

    @Expose
    @SerializedName("categories")
    private List<Category> mCategories;

    public List<Panel> getPanels() {
        if (mPanels == null) {
            mPanels = new ArrayList<>();
        }
        return mPanels;
    }

    /** The banner; null when the store has none. */
    public Headers getHeaders() {
        return mHeaders;
    }

    public boolean hasButtons() {
        return mButtons != null && (!mButtons.getSubscriptions().isEmpty() || !mButtons.getExternalButtons().isEmpty());
    }

    public Buttons getButtons() {
        return mButtons;
    }

    public List<Category> getCategories() {
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
        return mCategories;
    }
}

/*
 * A Gson-filled model of the store buttons. When the server leaves a list out, its getter stores
 * an empty list in the field, so callers never get null. Items added to the returned list stay in
 * this object.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's button row: the subscriptions on sale and the links.
 */
public class Buttons {

    @Expose
    @SerializedName("subscriptions")
    private List<Subscription> mSubscriptions;

    @Expose
    @SerializedName("external_buttons")
    private List<ExternalButton> mExternalButtons;

    public List<Subscription> getSubscriptions() {
        if (mSubscriptions == null) {
            mSubscriptions = new ArrayList<>();
        }
        return mSubscriptions;
    }

    public List<ExternalButton> getExternalButtons() {
        if (mExternalButtons == null) {
            mExternalButtons = new ArrayList<>();
        }
        return mExternalButtons;
    }
}

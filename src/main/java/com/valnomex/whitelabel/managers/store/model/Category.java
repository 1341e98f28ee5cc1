package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the store, or one page of it: its issues, the url of its first page and of the
 * page after this one (null or empty at the end).
 */
public class Category {

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("first_url")
    private String mFirstUrl;

    @Expose
    @SerializedName("next_url")
    private String mNextUrl;

    @Expose
    @SerializedName("magazines")
    private List<Magazine> mMagazines;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }

    public String getFirstUrl() {
        return mFirstUrl;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public List<Magazine> getMagazines() {
        if (mMagazines == null) {
            mMagazines = new ArrayList<>();
        }
        return mMagazines;
    }
}

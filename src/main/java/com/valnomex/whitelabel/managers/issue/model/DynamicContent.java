/*
 * Gson fills it from the JSON keys type, name, url and page, and it travels between Android
 * components as a Parcelable.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Web content the server attaches to a page (type such as "startpage", a name, a url) on the
 * one-based page getPage.
 */
public class DynamicContent implements Parcelable {

    @Expose @SerializedName("type") private String type;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("url") private String url;
    @Expose @SerializedName("page") private int page;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, then the
     * int. Changing one side without the other shifts every value that follows.
     */
    protected DynamicContent(Parcel in) {
        type = in.readString();
        name = in.readString();
        url = in.readString();
        page = in.readInt();
    }

    public String getType() { return type; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public int getPage() { return page; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(page);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel;
     * newArray supports typed arrays of them.
     */
    public static final Creator<DynamicContent> CREATOR = new Creator<DynamicContent>() {
        @Override public DynamicContent createFromParcel(Parcel in) { return new DynamicContent(in); }
        @Override public DynamicContent[] newArray(int size) { return new DynamicContent[size]; }
    };
}

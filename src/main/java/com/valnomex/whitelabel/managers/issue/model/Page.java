package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One page of an issue: its one-based number and its thumbnail, overlay and PDF. Issue.getRemotePage
 * gives the server's urls; Issue.getPage gives local file paths, null for files not on disk yet.
 */
public class Page implements Parcelable {

    @Expose @SerializedName("page_number") private int pageNumber;
    @Expose @SerializedName("thumbnail") private String thumbnail;
    @Expose @SerializedName("overlay") private String overlay;
    @Expose @SerializedName("pdf") private String pdf;

    public Page(int pageNumber, String thumbnail, String overlay, String pdf) {
        this.pageNumber = pageNumber;
        this.thumbnail = thumbnail;
        this.overlay = overlay;
        this.pdf = pdf;
    }

    protected Page(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public int getPageNumber() { return pageNumber; }
    public String getThumbnail() { return thumbnail; }
    public String getOverlay() { return overlay; }
    public String getPdf() { return pdf; }

    /** The page's picture: the thumbnail, or the overlay while the thumbnail is missing. */
    public String getImagePath() { return thumbnail != null ? thumbnail : overlay; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageNumber);
        dest.writeString(thumbnail);
        dest.writeString(overlay);
        dest.writeString(pdf);
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override public Page createFromParcel(Parcel in) { return new Page(in); }
        @Override public Page[] newArray(int size) { return new Page[size]; }
    };
}

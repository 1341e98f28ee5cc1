package com.valnomex.whitelabel.reader.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reader's position: the current page (zero-based, 0..maxPage) and its pager item in each
 * orientation. Portrait shows one page per item; landscape shows the first page alone, then pairs
 * (item n holds pages 2n-1 and 2n), as ReaderPagerAdapter lays them out.
 */
public class PageIndex implements Parcelable {
    private int current;
    private int maxPage;

    public PageIndex(int startPage, int maxPage) {
        this.maxPage = maxPage;
        setCurrent(startPage);
    }

    public int getCurrent() {
        return current;
    }

    /** Kept within 0..maxPage. */
    public void setCurrent(int page) {
        current = Math.max(0, Math.min(page, maxPage));
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getPortraitIndex() {
        return current;
    }

    public void setPortraitIndex(int index) {
        setCurrent(index);
    }

    public int getPortraitMax() {
        return Math.max(maxPage, 0);
    }

    public int getLandscapeIndex() {
        return (current + 1) / 2;
    }

    /** The current page becomes the item's left page (page 0 for the first item). */
    public void setLandscapeIndex(int index) {
        setCurrent(Math.max(0, index * 2 - 1));
    }

    public int getLandscapeMax() {
        return Math.max(maxPage + 1, 0) / 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(current);
        dest.writeInt(maxPage);
    }

    public static final Creator<PageIndex> CREATOR = new Creator<PageIndex>() {
        @Override
        public PageIndex createFromParcel(Parcel in) {
            int current = in.readInt();
            return new PageIndex(current, in.readInt());
        }

        @Override
        public PageIndex[] newArray(int size) {
            return new PageIndex[size];
        }
    };
}

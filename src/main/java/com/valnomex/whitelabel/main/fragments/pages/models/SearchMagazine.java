/*
 * A magazine search result that Gson fills from JSON and that can be sent through a Parcel. Three
 * string maps hold image, thumbnail and preview URLs, and each getter reads the entry under key
 * "1", returning "" when the map or the key is absent. writeToParcel appends to the parent's data
 * the HTML, the page and then the thumbnail, preview and image maps, and the Parcel constructor
 * reads them back in the same order.
 */
package com.valnomex.whitelabel.main.fragments.pages.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.HashMap;
import java.util.Map;

import unnamed.DeviceUtils;

public class SearchMagazine extends Magazine implements Parcelable {

	@Expose
	@SerializedName("image_service")
	private Map<String, String> mImageService;

	@Expose
	@SerializedName("thumb_service")
	private Map<String, String> mThumbService;


	@Expose
	@SerializedName("preview_service")
	private Map<String, String> mPreviewService;

	@Expose
	@SerializedName("description")
	private String mHTML;

	@Expose
	@SerializedName("page")
	private Integer mPage;

	/**
	 * The reads must match writeToParcel exactly: parent data, HTML, page, then the thumbnail,
	 * preview and image maps, each written as a count followed by key/value string pairs.
	 */
	protected SearchMagazine(Parcel source) {
		super(source);

		mHTML = source.readString();
		// writeToParcel writes getPage(), so a null page comes back from the parcel as 1.
		mPage = source.readInt();

		int numItems = source.readInt();
		String key, value;

		for (int i = 0; i < numItems; i++) {
			key = source.readString();
			value = source.readString();
			// Each map is created only when its first entry is read, so a count of 0 leaves the
			// field null, which the getters treat as empty.
			if (mThumbService == null)
				mThumbService = new HashMap<>();
			mThumbService.put(key, value);
		}
		numItems = source.readInt();
		for (int i = 0; i < numItems; i++) {
			key = source.readString();
			value = source.readString();
			if (mPreviewService == null)
				mPreviewService = new HashMap<>();
			mPreviewService.put(key, value);
		}
		numItems = source.readInt();
		for (int i = 0; i < numItems; i++) {
			key = source.readString();
			value = source.readString();
			if (mImageService == null)
				mImageService = new HashMap<>();
			mImageService.put(key, value);
		}
	}

	private void writeMap(Parcel dest, Map<String, String> map) {
		// A null map is written as count 0, so both null and empty maps read back as null.
		if (map == null) dest.writeInt(0);
		else {
			dest.writeInt(map.size());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				dest.writeString(entry.getKey());
				dest.writeString(entry.getValue());
			}
		}
	}

	public String getHtml() {
		return mHTML == null ? "" : mHTML;
	}

	@Override
	public String getDisplayUrl(Context context) {
		String thumbUrl = getThumbUrl();
		String previewUrl = getPreviewUrl();
		String imageUrl = null;
		// Online, the thumbnail is preferred with the preview as fallback, and offline the order
		// flips. For example, thumbnail "" and preview "p" online gives "p". Because both getters
		// return "" rather than null, the result is never null.
		if (DeviceUtils.isOnline(context)) {
			if (!TextUtils.isEmpty(thumbUrl))
				imageUrl = thumbUrl;
			else imageUrl = previewUrl;
		}
		else {
			if (!TextUtils.isEmpty(previewUrl))
				imageUrl = previewUrl;
			else imageUrl = thumbUrl;
		}
		return imageUrl;
	}

	public int getPage() {
		// A page missing from the JSON defaults to 1.
		return mPage == null ? 1 : mPage;
	}


	public String getThumbUrl() {
		return mThumbService != null && mThumbService.containsKey("1") ? mThumbService.get("1") : "";
	}

	public String getPreviewUrl() {
		return mPreviewService != null && mPreviewService.containsKey("1") ? mPreviewService.get("1") : "";
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getImageUrl() {
		return mImageService != null && mImageService.containsKey("1") ? mImageService.get("1") : "";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mHTML);
		dest.writeInt(getPage());

		writeMap(dest, mThumbService);
		writeMap(dest, mPreviewService);
		writeMap(dest, mImageService);
	}

	public static final Parcelable.Creator<SearchMagazine> CREATOR = new Parcelable.Creator<SearchMagazine>() {

		@Override
		public SearchMagazine createFromParcel(Parcel source) {
			return new SearchMagazine(source);
		}

		@Override
		public SearchMagazine[] newArray(int size) {
			return new SearchMagazine[size];
		}
	};

}

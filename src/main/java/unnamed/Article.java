package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of an issue, shown in the TOC and in text mode. DeviceUtils.convert/fromJson carry
 * it as JSON to ArticleViewFragment, so every field is @Expose.
 */
public class Article {

    @Expose @SerializedName("id") private String id;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("page_title") private String pageTitle;
    @Expose @SerializedName("page_number") private int pageNumber;
    @Expose @SerializedName("position") private int position;
    @Expose @SerializedName("html") private String html;
    @Expose @SerializedName("base_url") private String baseUrl;
    @Expose @SerializedName("category_id") private String categoryId;
    @Expose @SerializedName("images") private List<GalleryImage> images;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getPageTitle() { return pageTitle; }
    /** One-based page the article is on. */
    public int getPageNumber() { return pageNumber; }
    /** Zero-based page, as the reader counts pages. */
    public int getPage() { return pageNumber - 1; }
    /** Order within its category. */
    public int getPosition() { return position; }
    public String getHtml() { return html; }
    public String getBaseUrl() { return baseUrl; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    /** Never null. */
    public List<GalleryImage> getImages() {
        if (images == null) images = new ArrayList<>();
        return images;
    }
}

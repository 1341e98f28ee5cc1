/*
 * Gson-mapped record of one article image: the four JSON keys fill private fields that only the
 * getters expose, and imageUrl comes from the key image_url.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One image of an article, with its caption title and description. */
public class GalleryImage {

    @Expose @SerializedName("id") private String id;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("description") private String description;
    @Expose @SerializedName("image_url") private String imageUrl;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
}

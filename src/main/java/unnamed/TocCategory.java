/*
 * Gson-mapped table-of-contents category whose fields come from the JSON keys id, title, order and
 * article_ids, with plain accessors for each.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A table-of-contents category of an issue: its title, its order and the ids of its articles. */
public class TocCategory {

    @Expose @SerializedName("id") private String id;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("order") private int order;
    @Expose @SerializedName("article_ids") private List<String> articleIds;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    /** Never null. */
    public List<String> getArticleIds() {
        // A missing or null article_ids key leaves the field null; the first call stores an empty
        // list, so the same list is returned afterwards and items added to it stay in the
        // category.
        if (articleIds == null) articleIds = new ArrayList<>();
        return articleIds;
    }
}

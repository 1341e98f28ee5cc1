package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/**
 * A tappable area of a page. Types as ReaderActivity.openItem acts on them: 1 article, 2/4/6 web
 * link or mailto, 3 movie, 5 jump to the page number held in url, 7 custom article. page is
 * one-based; x, y, width and height are fractions of the page's width and height.
 */
public class Hotspot {

    @Expose @SerializedName("type") private int type;
    @Expose @SerializedName("url") private String url;
    @Expose @SerializedName("page") private int page;
    @Expose @SerializedName("article_id") private String articleId;
    @Expose @SerializedName("x") private float x;
    @Expose @SerializedName("y") private float y;
    @Expose @SerializedName("width") private float width;
    @Expose @SerializedName("height") private float height;

    public int getType() { return type; }
    public String getUrl() { return url; }
    public int getPage() { return page; }
    public String getArticleId() { return articleId; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /**
     * Reading order on the page: top to bottom, then left to right; of two areas starting at the
     * same point, the larger comes first, so the smaller one is laid over it and stays tappable.
     */
    public static class OrderComparator implements Comparator<Hotspot> {
        @Override
        public int compare(Hotspot a, Hotspot b) {
            int c = Float.compare(a.y, b.y);
            if (c == 0) c = Float.compare(a.x, b.x);
            return c != 0 ? c : Float.compare(b.width * b.height, a.width * a.height);
        }
    }
}

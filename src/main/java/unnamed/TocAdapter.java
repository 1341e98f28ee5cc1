/*
 * Feeds a sticky-header list with a table of contents for an Issue. setIssue turns the issue's
 * categories and articles into TocEntry rows, one per article per category, and builds a map from
 * category id to header title. It then sorts the rows by category order and article position.
 * getView draws each row from its Article and the matching page image, and getHeaderView shows the
 * title for the row's category id. setIssue and getView read the context field, but this class's
 * constructor does not set it, so a subclass must assign it first.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TocAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    protected Context context;
    private ArrayList<TocEntry> entries;
    private Issue issue;
    private HashMap<String, String> headerTitles;

    /**
     * One list row: an article paired with its category's order and numeric id, used for sorting
     * and as the header id.
     */
    class TocEntry implements Comparable {
        int categoryOrder;
        long categoryId;
        Article page;

        TocEntry(TocCategory category, Article page) {
            // A null category gives order -1 and id -1, and an id that is not a number also falls
            // back to -1.
            this.categoryOrder = category == null ? -1 : category.getOrder();
            this.page = page;
            try {
                this.categoryId = Long.valueOf(category == null ? "-1" : category.getId());
            } catch (NumberFormatException e) {
                this.categoryId = -1;
            }
        }

        public int compareEntries(TocEntry second) {
            if (this.categoryOrder == second.categoryOrder) {
                // Sorts by category order, then by article position: orders 2 and 1 give 1, so the
                // second entry comes first; equal orders with positions 3 and 5 give -2.
                return this.page.getPosition() - second.page.getPosition();
            } else {
                return this.categoryOrder - second.categoryOrder;
            }
        }

        @Override
        public int compareTo(Object other) {
            return compareEntries((TocEntry) other);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            TocEntry entry = (TocEntry) obj;

            if (categoryOrder != entry.categoryOrder) return false;
            if (categoryId != entry.categoryId) return false;
            return !(page != null ? !page.equals(entry.page) : entry.page != null);

        }

        @Override
        public int hashCode() {
            int result = categoryOrder;
            // Folds the 64-bit id into an int by XOR-ing its upper and lower halves, using the
            // same fields that equals compares.
            result = 31 * result + (int) (categoryId ^ (categoryId >>> 32));
            result = 31 * result + (page != null ? page.hashCode() : 0);
            return result;
        }
    }

    protected TocAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        entries = new ArrayList<>();
    }

    @Override
    public long getHeaderId(int position) {
        // Rows that share a category id share one sticky header.
        return entries.get(position).categoryId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.holder_toc_header, parent, false);
            holder.titleView = (TextView) convertView.findViewById(android.support.design.R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        TocEntry entry = entries.get(position);
        String title;
        // A missing entry, or an id with no stored title, shows an empty header rather than null
        // text.
        if (entry == null || (title = headerTitles.get(String.valueOf(entry.categoryId))) == null) {
            title = "";
        }

        holder.titleView.setText(title);
        return convertView;
    }

    public TocAdapter setIssue(Issue issue) {
        this.issue = issue;

        // A null issue returns at once and leaves the existing entries and header titles as they
        // were.
        if (this.issue == null) {
            return this;
        }

        headerTitles = new HashMap<>();
        List<Article> articles = this.issue.getArticles();
        List<TocCategory> categories = this.issue.getCategories();

        // Without categories, every article goes under one placeholder header with id 0 and the
        // localized uncategorized title.
        if (categories == null || categories.isEmpty()) {
            // Add dummy category
            TocCategory category = new TocCategory();
            category.setTitle(context.getString(R.string.reader_uncategorized));
            category.setId("0");
            category.setOrder(0);

            headerTitles.put(category.getId(), category.getTitle());

            if (articles != null) {
                for (Article article : articles) {
                    // Mark each article belonging to the dummy category
                    article.setCategoryId("0");
                    entries.add(new TocEntry(category, article));
                }
            }
        } else {
            HashMap<String, Article> articlesById = new HashMap<>();
            if (articles != null) {
                for (Article article : articles) {
                    // Indexes articles by id so each category's id list resolves with one lookup
                    // per id; if an id repeats, the last article wins.
                    articlesById.put(article.getId(), article);
                }
            }

            for (TocCategory category : categories) {
                headerTitles.put(category.getId(), category.getTitle());

                for (String articleId : category.getArticleIds()) {
                    // An article listed in several categories gets one entry per category. An id
                    // with no matching article in the issue is left out.
                    Article article = articlesById.get(articleId);
                    if (article != null) {
                        entries.add(new TocEntry(category, article));
                    }
                }
            }
        }

        // Sorting puts rows with equal category order next to each other, ordered by article
        // position; rows left in the list from an earlier call are sorted along with the new ones.
        Collections.sort(entries);
        return this;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position).page;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageHolder holder;
        if (convertView == null) {
            holder = new PageHolder();
            convertView = inflater.inflate(R.layout.holder_toc_item, parent, false);
            holder.pageView = (TextView) convertView.findViewById(R.id.page);
            holder.titleView = (TextView) convertView.findViewById(android.support.design.R.id.title);
            holder.coverView = (WrapContentDraweeView) convertView.findViewById(R.id.page_cover);
            holder.iconView = (ImageView) convertView.findViewById(R.id.has_images_icon);
            convertView.setTag(holder);
        } else {
            holder = (PageHolder) convertView.getTag();
        }

        Article page = entries.get(position).page;
        holder.titleView.setText(page.getTitle());
        // Shows the localized word for page followed by the number, e.g. page 12; Locale.UK keeps
        // the digits in plain ASCII.
        holder.pageView.setText(String.format(Locale.UK, "%s %d", context.getString(R.string.page), page.getPageNumber()));

        if (issue != null) {
            // Page numbers are treated as one-based here, so page 12 reads the issue's page at
            // index 11.
            Page p = issue.getPage(page.getPageNumber() - 1);
            if (p != null && p.getImagePath() != null) {
                File itemFile = new File(p.getImagePath());
                // The cover image is set only when the page image file exists on disk.
                if (itemFile.exists()) {
                    holder.coverView.setImageURI(Uri.fromFile(itemFile));
                }
            }
        }

        if (page.getImages().isEmpty()) {
            // INVISIBLE, unlike GONE, keeps the icon's space in the row layout.
            holder.iconView.setVisibility(View.INVISIBLE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's widget lookups on the recycled view's tag.
     */
    class PageHolder {
        WrapContentDraweeView coverView;
        TextView pageView;
        TextView titleView;
        ImageView iconView;
    }

    class HeaderHolder {
        TextView titleView;
    }
}

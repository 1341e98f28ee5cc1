/*
 * RecyclerView adapter over a list of SearchMagazine results, each inflated from
 * holder_search_item_new. A null list counts as zero items. setResults keeps the caller's list as
 * it is, while clearResults drops it and notifies only when there was one. Results are found by id
 * with a scan that stops at the first match. notifyDataChanged and refreshItem are protected
 * hooks, so subclasses can change how notifications are delivered.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter {
    protected Activity activity;
    private List<SearchMagazine> results;

    public MagazineViewHolder createHolder(ViewGroup parent, int viewType) {
        return new MagazineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_search_item_new, parent, false));
    }

    /**
     * Already empty means no notification is sent.
     */
    public void clearResults() {
        if (results != null) {
            results = null;
            notifyDataChanged();
        }
    }

    public SearchMagazine findResult(String issueId) {
        if (results != null) {
            for (SearchMagazine magazine : results) {
                if (magazine.getId().equals(issueId)) {
                    return magazine;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the given list itself. SearchPageFragment passes either the response list or a
     * fixed-size view of lastResults.
     */
    public void setResults(List<SearchMagazine> results) {
        this.results = results;
        notifyDataChanged();
    }
    
    /**
     * Reads the activity field as it is, with no null check on it.
     */
    public void bindHolder(MagazineViewHolder holder, int position) {
        holder.bind(results.get(position), activity);
    }
    
    protected void notifyDataChanged() {
        notifyDataSetChanged();
    }

    protected void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Needs a non-null results list. SearchPageFragment calls it only after findResult has found
     * the id.
     */
    public void refreshResult(String resultId) {
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getId().equals(resultId)) {
                refreshItem(i);
                break;
            }
        }
    }

    /**
     * Returns 0 for a null list, so the view shows nothing after clearResults.
     */
    @Override public int getItemCount() {
        int count = 0;
        if (results != null) {
            count = results.size();
        }
        return count;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MagazineViewHolder)holder, position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

/*
 * RecyclerView adapter over an in-memory list of Magazine issues. Each row is inflated from
 * holder_issue and reported as view type 5. appendIssues adds to the list and setIssues replaces
 * it; both ignore null and notify through notifyDataChanged, which subclasses override to change
 * the thread. While binding the last row it runs an optional callback, which a caller can use to
 * fetch more. Lookups by id scan the list in order and stop at the first match.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.ArrayList;
import java.util.List;

public class IssueAdapter extends RecyclerView.Adapter {
    protected Activity activity;

    private ArrayList<Magazine> issues;
    private Runnable lastItemCallback;

    protected IssueAdapter() {
        this.issues = new ArrayList<>();
    }

    /**
     * Returns the first issue whose id equals issueId, or null. Each stored issue's id must be
     * non-null, because equals is called on it.
     */
    public Magazine findIssue(String issueId) {
        Magazine magazine = null;
        for (Magazine o : issues) {
            if (o.getId().equals(issueId)) {
                magazine = o;
                break;
            }
        }
        return magazine;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it skip any notification.
     */
    public ArrayList<Magazine> getIssues() {
	return issues;
    }
    
    public IssueAdapter setLastItemCallback(Runnable lastItemCallback) {
        this.lastItemCallback = lastItemCallback;
        return this;
    }

    public void appendIssues(List<Magazine> issues) {
        if (issues != null) {
            this.issues.addAll(issues);
            notifyDataChanged();
        }
    }

    public void setIssues(List<Magazine> issues) {
        if (issues != null) {
            // Copies the caller's list, so later edits to that list do not reach the adapter
            // without a notification.
            this.issues = new ArrayList<>(issues);
            notifyDataChanged();
        }
    }

    
    public IssueHolder createHolder(ViewGroup parent, int viewType) {
        return new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue, parent, false));
    }
    
    /**
     * Receives the activity field as it stands, which is null when a subclass could not bind one.
     */
    public void bindHolder(IssueHolder holder, int position) {
	try {
	    holder.bind(issues.get(position), activity);
	    // Exceptions from binding or from the callback are logged.
	    if (lastItemCallback != null && position == getItemCount() - 1) {
		lastItemCallback.run();
	    }
	} catch (Exception e) {
	    Logger.error(e);
	}
    }
    
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Only the first issue with a matching id is redrawn.
     */
    public void refreshIssue(String issueId) {
        for (int i = 0; i < issues.size(); i++) {
            if (issues.get(i).getId().equals(issueId)) {
                refreshItem(i);
                break;
            }
        }
    }
    
    public void refreshItem(int position) {
	notifyItemChanged(position);
    }

    /**
     * Every row reports type 5, one grid cell in CategoryPageFragment's span lookup.
     */
    @Override public int getItemCount() {
	return issues.size();
    }
    
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((IssueHolder)holder, position);
    }
    
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	return createHolder(parent, viewType);
    }
    
    @Override public int getItemViewType(int position) {
	return 5;
    }
}

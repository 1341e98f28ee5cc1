/*
 * Lists an issue's contents and sends the reader to a page. loadData asks the issue manager for
 * the issue by id. On success showList puts a ReaderTocAdapter on the list, and the error callback
 * opens the reader with no page. A tap on the fragment's own view or on a list row calls openPage,
 * which hands the page number to the hosting ReaderActivity.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.valnomex.whitelabel.reader.ReaderActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TocListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected String issueId;
    protected StickyListHeadersListView listView;

    protected void loadData(){
        IssueManager
                .getInstance()
                .loadIssueById(issueId, 2, new ResultListener() {
                    @Override
                    public void onResult(Issue issue) {
                        showList(issue);
                    }
                }, new ValueCallback<String>() {
                    @Override
                    public void onValue(String s) {
                        openPage(null);
                    }
                });

        // The click listener is set only if the view exists when loadData runs; a tap anywhere
        // outside the rows then opens the reader with no page.
        View view = getView();
        if (view != null){
            view.setOnClickListener(this);
        }
    }

    /**
     * Casts the host to ReaderActivity, so any other host activity throws a ClassCastException;
     * null means no specific page.
     */
    public void openPage(Integer articleNumber){
        ((ReaderActivity)getActivity()).showPage(articleNumber);
    }

    protected void showList(final Issue issue){
        TocAdapter adapter = ReaderTocAdapter
                .create(getContext())
                .setIssue(issue);
        // If the view is gone when the result arrives, the adapter is built but not attached.
        if (this.listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        openPage(null);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row item is cast to Article, and its page number is passed on.
        Article article = (Article) parent.getItemAtPosition(position);
        openPage(article.getPage());
    }
}

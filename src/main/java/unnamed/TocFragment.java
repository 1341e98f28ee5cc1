/*
 * Table-of-contents fragment that adds argument reading, view binding and main-thread delivery to
 * TocListFragment. The builder stores the issue id in the arguments, and onCreate copies it into
 * issueId while this instance's notifier is installed. Once the view exists, onViewCreated
 * triggers onViewChanged, which finds the sticky-header list and then calls loadData. The loaded
 * issue reaches showList, and this class runs the base version on the main thread whatever thread
 * delivers the result.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TocFragment extends TocListFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    private View rootView;

    /**
     * Must run while this fragment's notifier is current, which onCreate arranges.
     */
    private void setUp(final Bundle savedState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    /*** BEGIN: BUILDER ***/
    public static TocFragmentBuilder newBuilder() {
        return new TocFragmentBuilder();
    }

    public static class TocFragmentBuilder extends FragmentBuilder<TocFragmentBuilder, TocListFragment> {
        public TocListFragment build() {
            TocListFragment f = new TocFragment();
            f.setArguments(args);
            return f;
        }

        public TocFragmentBuilder setIssueId(final String issueId){
            args.putString("mIssueId", issueId);
            return this;
        }
    }

    /**
     * With no arguments or no issue id key, issueId stays null and is passed to loadData as is.
     */
    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        if (arguments.containsKey("mIssueId")) {
            this.issueId = arguments.getString("mIssueId");
        }
    }
    /*** END: BUILDER ***/

    @Override
    public void onViewChanged(HasViews viewHost) {
        // The list is bound before loadData, so a result that arrives later finds it set.
        this.listView = (StickyListHeadersListView) viewHost.findViewById(R.id.sticky_list);

        loadData();
    }

    /**
     * From another thread the base showList is posted to the main thread with no delay, and the
     * caller returns before the adapter is set.
     */
    @Override protected void showList(final Issue issue) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showList(issue);
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                TocFragment.super.showList(issue);
            }}, 0L);
        }
    }

    /**
     * Lookups use rootView, so they return null before onCreateView and after onDestroyView.
     */
    @Override public View findViewById(int viewId) { return rootView == null ? null : rootView.findViewById(viewId); }

    /***
     * Fragment lifecycle methods
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // install this fragment's notifier during setup, then put the previous one back
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // Arguments are read before the base onCreate, while this fragment's notifier is
        // installed.
        setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_toc when the base class returns no view.
        if (rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_toc, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // listView is cleared with the view, so a result that arrives later skips setting the
        // adapter.
        this.rootView = null;
        this.listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifier.notifyViewChanged(this);
    }

    /***
     * End: Fragment lifecycle methods
     */

}

/*
 * Search page built on SearchPageFragment. It supplies the view lookup, main-thread hops for UI
 * updates and saved results. onCreate makes this fragment's notifier current, then initialize
 * registers with it, restores lastResults and registers observers. onCreateView inflates the
 * search layout and onViewCreated fires the notifier. That calls onViewChanged, which finds the
 * four views and runs setupViews. Keyboard changes are always posted with a 250 ms delay. Loading
 * and adapter updates run inline on the main thread and are otherwise posted with zero delay.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bundle.BundleHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Search page with its own layout and notifier. It moves UI updates onto the main thread and saves
 * the last results.
 */
public final class SearchPageFragmentImpl extends SearchPageFragment
        implements HasViews, OnViewChangedListener {
    /**
     * One notifier per fragment. It is the only listener source for onViewChanged.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    
    private void initialize(Bundle savedInstanceState) {
        // Registers with the notifier made current by onCreate, so it must run inside that window.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreState(savedInstanceState);
        registerObservers();
    }
    
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads back the array saved by onSaveInstanceState. setupViews then refills the new
            // adapter from it if it is non-empty.
            lastResults = BundleHelper.getParcelableArray(savedInstanceState, "mLastResponseIssues", SearchMagazine[].class);
        }
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    private View rootView;
    
    /**
     * All four views must exist in the layout, because setupViews uses them without null checks.
     */
    @Override public void onViewChanged(HasViews viewHost) {
        refreshLayout = (SwipeRefreshLayout)viewHost.findViewById(R.id.swipe_refresh_layout);
        searchField = (EditText)viewHost.findViewById(R.id.search_text_field);
        recyclerView = (RecyclerView)viewHost.findViewById(R.id.search_recycler_view);
        clickBlocker = viewHost.findViewById(R.id.view_click_blocker);
        setupViews();
    }
    
    /**
     * Always posted 250 ms later, even on the main thread. onPageShown's focus request and
     * onPageHidden's hide therefore act after that delay.
     */
    @Override protected void toggleKeyboard(final boolean show) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override public void run() {
                SearchPageFragmentImpl.super.toggleKeyboard(show);
            }
        }, 250L);
    }
    
    /**
     * Observer events may arrive off the main thread, so adapter redraws are moved onto it.
     */
    @Override protected void notifyAdapterChanged() {
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.notifyAdapterChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    SearchPageFragmentImpl.super.notifyAdapterChanged();
                }
            }, 0L);
        }
    }
    
    /**
     * performSearch may run its response callback off the main thread, so loading UI changes are
     * moved onto it.
     */
    @Override protected void showLoading() {
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.showLoading();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    SearchPageFragmentImpl.super.showLoading();
                }
            }, 0L);
        }
    }
    
    /**
     * Returns null before onCreateView and after onDestroyView.
     */
    @Override public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
    
    @Override protected void hideLoading() {
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.hideLoading();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    SearchPageFragmentImpl.super.hideLoading();
                }
            }, 0L);
        }
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current while initialize and the base onCreate run. The
        // previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses the superclass's view when it returns one; otherwise the search layout is inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search_page, container, false);
        }
        return rootView;
    }
    
    @Override public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // With these set to null, the base class's null checks skip late loading and search calls.
        refreshLayout = null;
        searchField = null;
        recyclerView = null;
        clickBlocker = null;
    }
    
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May save null when there are no results, in which case restoreState restores null.
        outState.putParcelableArray("mLastResponseIssues", lastResults);
    }
    
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the base class has handled the view, so onViewChanged finds the views in the
        // attached root.
        notifier.notifyViewChanged(this);
    }
    
    public static class Builder extends FragmentBuilder<Builder, SearchPageFragment> {

        /**
         * Returns the base type, so callers only see SearchPageFragment. Any arguments set on the
         * builder are passed on to the fragment.
         */
        public SearchPageFragment build() {
            SearchPageFragmentImpl fragment = new SearchPageFragmentImpl();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

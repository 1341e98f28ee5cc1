/*
 * Library page built on CategoryPageFragment. It supplies the view lookup, main-thread spinner
 * updates and saved state. onCreate makes this fragment's notifier current, then initialize
 * registers with it, restores categoryUrl and registers observers. onCreateView inflates the
 * layout and onViewCreated fires the notifier. That calls onViewChanged, which finds the views and
 * runs setupViews. onDestroyView drops the view references so the base class's null checks skip
 * work once the view is gone.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Library page. It inflates its own layout, binds views through the notifier and keeps the paging
 * URL across state saves.
 */
public final class LibraryPageFragment extends CategoryPageFragment
        implements HasViews, OnViewChangedListener {
    /**
     * One notifier per fragment. It is the only listener source for onViewChanged.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    
    private void initialize(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, so this must run inside the window
        // onCreate opens.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreState(savedInstanceState);
        registerObservers();
    }
    
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Null when the key is absent, which leaves paging unseeded until the store supplies a
            // URL.
            categoryUrl = savedInstanceState.getString("mNextUrl");
        }
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    private View rootView;
    
    /**
     * Both views must exist in the inflated layout, because setupViews uses them without null
     * checks.
     */
    @Override public void onViewChanged(HasViews viewHost) {
        refreshLayout = (SwipeRefreshLayout)viewHost.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView)viewHost.findViewById(R.id.store_recycler_view);
        setupViews();
    }
    
    @Override public void showRefreshing() {
        // loadCategory's network callback may run off the main thread. Such calls are posted with
        // zero delay, and the base method checks refreshLayout again when the post runs.
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.showRefreshing();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    LibraryPageFragment.super.showRefreshing();
                }
            }, 0L);
        }
    }
    
    @Override public void hideRefreshing() {
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.hideRefreshing();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    LibraryPageFragment.super.hideRefreshing();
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
    
    @Override public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current while initialize and the base onCreate run. The
        // previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses the superclass's view when it returns one; otherwise the library layout is
        // inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_library_page, container, false);
        }
        return rootView;
    }
    
    @Override public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // After these are set to null, late spinner calls and callbacks find no view and do
        // nothing.
        refreshLayout = null;
        recyclerView = null;
    }
    
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the next page URL, which may be null, so paging resumes after recreation.
        outState.putString("mNextUrl", categoryUrl);
    }
    
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the base class has handled the view, so onViewChanged finds the views in the
        // attached root.
        notifier.notifyViewChanged(this);
    }
    
    public static class Builder extends FragmentBuilder<Builder, CategoryPageFragment> {

        /**
         * Returns the base type, so callers only see CategoryPageFragment. Any arguments set on
         * the builder are passed on to the fragment.
         */
        public CategoryPageFragment build() {
            LibraryPageFragment fragment = new LibraryPageFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

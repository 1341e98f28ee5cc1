/*
 * Concrete CategoryFragment that inflates the gallery layout and binds its views through an
 * OnViewChangedNotifier. onCreate reads the category argument, restores saved fields and calls
 * initFromCategory, in that order. After onViewCreated the notifier calls onViewChanged, which
 * finds the views, wires the back button and builds the grid. Spinner and redraw calls made off
 * the main thread are posted to it. onSaveInstanceState writes the fields the parent collected
 * under the keys restoreState reads.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bundle.BundleHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GalleryFragment extends CategoryFragment implements HasViews, OnViewChangedListener {

    /**
     * Collects the listeners registered while it is current during onCreate and calls them from
     * onViewCreated.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * Null before onCreateView and after onDestroyView, when findViewById returns null.
     */
    private View rootView;

    /**
     * Argument and restored fields must be set before initFromCategory, which keeps a restored
     * magazine array instead of the store's list.
     */
    private void initializeView(Bundle savedInstanceState){
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readCategoryArgument();
        restoreState(savedInstanceState);
        initFromCategory();
    }

    /**
     * Keys must match those written in onSaveInstanceState. A null bundle on first creation leaves
     * every field untouched.
     */
    private void restoreState(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            layoutManagerState = savedInstanceState.getParcelable("mLayoutManagerState");
            magazines = BundleHelper.getParcelableArray(savedInstanceState, "mMagazineState", Magazine[].class);
            categoryTitle = savedInstanceState.getString("mCategoryTitle");
            firstUrl = savedInstanceState.getString("mFirstUrl");
            nextUrl = savedInstanceState.getString("mNextUrl");
        }
    }

    public static GalleryFragmentBuilder builder(){
        return new GalleryFragmentBuilder();
    }

    private void readCategoryArgument(){
        Bundle params = getArguments();
        // Without this argument, categoryId keeps its current value.
        if(params != null && params.containsKey(CATEGORY_ID_KEY)){
            categoryId = params.getString(CATEGORY_ID_KEY);
        }
    }

    @Override
    public void onViewChanged(HasViews host) {
        refreshLayout = (SwipeRefreshLayout) host.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) host.findViewById(R.id.gallery_recycler_view);
        titleView = (TextView) host.findViewById(R.id.category_title);
        View backButton = host.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    popBackStack();
                }
            });
        }
        // Runs last because it needs the views found just above.
        setupRecyclerView();
    }

    @Override
    public void showRefreshing() {
        // On the main thread the base method runs at once; from any other thread it is posted to
        // the main thread with no delay and runs later.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showRefreshing();
        }else{
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    GalleryFragment.super.showRefreshing();
                }
            }, 0);
        }
    }

    @Override
    public void hideRefreshing() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideRefreshing();
        }else{
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    GalleryFragment.super.hideRefreshing();
                }
            }, 0);
        }
    }

    @Override
    protected void notifyDataChanged() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyDataChanged();
        }else{
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    GalleryFragment.super.notifyDataChanged();
                }
            }, 0);
        }
    }

    @Override
    public View findViewById(int id) {
        // Lets the notifier find views inside this fragment's layout.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only during initialization and super.onCreate, then the previous
        // one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initializeView(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The gallery layout is inflated only when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes the base null checks skip spinner updates that arrive after the
        // view is destroyed.
        rootView = null;
        refreshLayout = null;
        recyclerView = null;
        titleView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Called after super, which has just copied the adapter's list and scroll state into these
        // fields.
        super.onSaveInstanceState(outState);
        outState.putParcelable("mLayoutManagerState", layoutManagerState);
        outState.putParcelableArray("mMagazineState", magazines);
        outState.putString("mCategoryTitle", categoryTitle);
        outState.putString("mFirstUrl", firstUrl);
        outState.putString("mNextUrl", nextUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and builds the grid.
        notifier.notifyViewChanged(this);
    }

    /**
     * setCategoryId stores the id in the argument bundle, and build hands that bundle to a new
     * GalleryFragment.
     */
    public static class GalleryFragmentBuilder extends FragmentBuilder<GalleryFragmentBuilder, CategoryFragment> {
        public CategoryFragment build() {
            GalleryFragment fragment = new GalleryFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public GalleryFragmentBuilder setCategoryId(String categoryId) {
            args.putString(CATEGORY_ID_KEY, categoryId);
            return this;
        }
    }
}

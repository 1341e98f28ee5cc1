/*
 * Shows the store's magazines in a grid and loads further pages of a single category by following
 * a next-page URL. setupViews wires the pull-to-refresh layout, picks a column count, creates the
 * adapter once, and gives each new view a grid layout manager. That layout manager makes view type
 * 5 one cell wide and every other type a full row. Category store, unlock manager and settings
 * manager events arrive in update, which resets, refills or redraws the adapter. categoryUrl is
 * the paging state: loadCategory consumes it, and the response either replaces it with the next
 * URL or puts it back.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.Observable;
import java.util.Observer;

public class CategoryPageFragment extends PageFragment
        implements SwipeRefreshLayout.OnRefreshListener, Observer {
    /**
     * In LibraryPageFragment these two views are looked up in onViewChanged and set to null in
     * onDestroyView, so code reached after the view is gone must check them.
     */
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    /**
     * URL of the next page to load. Null or empty means there is nothing to load, or that a
     * request is in flight. LibraryPageFragment saves it under "mNextUrl".
     */
    protected String categoryUrl;

    /**
     * Column count from setupViews: 2 on phones, 3 to 6 on tablets. The span lookup also returns
     * it as the width of a full row.
     */
    private int spanCount;
    private GridLayoutManager layoutManager;
    /**
     * Kept across view recreation; only the first setupViews call with a BaseActivity creates it.
     */
    private StoreAdapter adapter;

    /**
     * Runs when the adapter fires its data-loaded callback. Without a stored URL it returns at
     * once.
     */
    private void loadCategory() {
        if (!TextUtils.isEmpty(categoryUrl)) {
            final String url = categoryUrl;
            // Clearing the URL before the request turns a second call made while this one is
            // pending into a no-op, so the same page is never requested twice at once.
            categoryUrl = null;
            showRefreshing();
            ApiClient.fetchCategory(url, new ValueCallback<CategoryResponse>() {
                @Override
                public void onValue(CategoryResponse response) {
                    if (response.isSuccess()) {
                        Category category = response.getCategory();
                        if (category != null) {
                            // The next URL replaces the consumed one; a null here ends paging. A
                            // successful response with a null category leaves categoryUrl null as
                            // well.
                            categoryUrl = category.getNextUrl();
                            adapter.addMagazines(category.getMagazines());
                        }
                    } else {
                        // On failure the consumed URL is restored so a later loadCategory call
                        // retries the same page.
                        categoryUrl = url;
                    }
                    // Runs for both success and failure. In LibraryPageFragment it is posted to
                    // the main thread if the callback runs elsewhere.
                    hideRefreshing();
                }
            });
        }
    }

    /**
     * Called from LibraryPageFragment's onCreate and again from each setupViews. The unlock
     * manager is looked up only when the host is a MainActivity.
     */
    void registerObservers() {
        CategoryStore.getInstance().addObserver(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            UnlockManager.getInstance((MainActivity) activity).addObserver(this);
        }
        SettingsManager.getInstance().addObserver(this);
    }

    /**
     * Requires refreshLayout and recyclerView to be set already. Without a BaseActivity host only
     * the refresh layout is configured.
     */
    void setupViews() {
        // onDestroyView removed the observers, so each new view adds them again; one already
        // added is not added twice.
        registerObservers();
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);

        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            Context context = activity.getApplicationContext();
            spanCount = 2;
            // Tablets get more columns, depending on the screen's aspect ratio and orientation
            if (DeviceUtils.isTablet(context)) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                float height = displayMetrics.heightPixels;
                float width = displayMetrics.widthPixels;
                // Ratio of the short side to the long side, so it lies in (0, 1]. For example,
                // 1200×1920 gives 0.625, which yields 3 columns in portrait and 5 in landscape;
                // 1536×2048 gives 0.75, which yields 4 and 6.
                float relation = width < height ? width / height : height / width;
                spanCount = relation < 0.7f ? 3 : 4;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    spanCount = relation < 0.7f ? 5 : 6;
                }
            }

            StoreObject storeObject = CategoryStore.getInstance().getStoreObject();
            // The adapter is created only once and kept, with its paging position, when the view
            // is recreated. The layout manager belongs to one view and is dropped with it, so each
            // view gets its own with the current span count.
            if (adapter == null) {
                adapter = ThreadSafeStoreAdapter.create(activity).setOnDataLoaded(new Runnable() {
                    @Override public void run() {
                        loadCategory();
                    }
                });
                adapter.setStore(storeObject, spanCount);

                // With exactly one category, its next URL seeds paging. With several categories,
                // categoryUrl keeps whatever it held, such as a value restored from saved state.
                if (storeObject != null && storeObject.getCategories().size() == 1) {
                    categoryUrl = storeObject.getCategories().get(0).getNextUrl();
                }
            }

            if (layoutManager == null) {
                layoutManager = new GridLayoutManager(context, spanCount);
                // The lookup reads adapter and spanCount when it is called, so it always uses the
                // current values rather than those present at creation.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int itemViewType = adapter.getItemViewType(position);
                        switch (itemViewType) {
                            case 5:
                                return 1;
                            default:
                                return spanCount;
                        }
                    }
                });
            }

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            // Spacing of 8 dp, converted to pixels for this display. The decoration also receives
            // the adapter.
            recyclerView.addItemDecoration(new ItemSpacingDecoration(
                    (int)DeviceUtils.dpToPixels(activity, 8f), adapter));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Each time the page is shown the store reloads. The result comes back as a ContentEvent in
     * update.
     */
    @Override
    public void onPageShown() {
        if (getActivity() instanceof BaseActivity) {
            CategoryStore.getInstance().refresh();
        }
    }

    @Override
    public void onPageHidden() { }

    /**
     * Null checks matter because these are also called from network callbacks, which can arrive
     * after the view is destroyed.
     */
    public void showRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    public void hideRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Settings observers are always removed. Store and unlock observers are removed only while an
     * activity is still attached, and the unlock manager is looked up only for a MainActivity.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        SettingsManager.getInstance().deleteObserver(this);
        layoutManager = null;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            CategoryStore.getInstance().deleteObserver(this);
            if (activity instanceof MainActivity) {
                UnlockManager.getInstance((MainActivity)activity).deleteObserver(this);
            }
        }
    }

    /**
     * Swipe gesture. The spinner started by the layout stops when the store's next ContentEvent
     * reaches update.
     */
    @Override
    public void onRefresh() {
        if (getActivity() instanceof BaseActivity) {
            CategoryStore.getInstance().refresh();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every ContentEvent first stops the spinner. Type 3 resets the adapter, type 2 does
        // nothing more, and any other type passes its store object on.
        if (data instanceof ContentEvent) {
            hideRefreshing();

            final ContentEvent event = (ContentEvent)data;
            if (event.getType() == 3) {
                if (adapter != null) {
                    adapter.reset();
                }
            } else if (event.getType() == 2) {

            } else {
                StoreObject storeObject = event.getStoreObject();
                if (storeObject != null) {
                    // Re-seeds paging from the refreshed store, with the same single-category rule
                    // used in setupViews.
                    if (storeObject.getCategories().size() == 1) {
                        categoryUrl = storeObject.getCategories().get(0).getNextUrl();
                    }
                    if (adapter != null) {
                        adapter.setStore(storeObject);
                    }
                }
            }
        } else if (data instanceof UnlockEvent) {
            final UnlockEvent event = (UnlockEvent)data;
            // The activity is read when the event arrives, and that same reference is used later
            // inside the deferred runnable.
            final BaseActivity activity = (BaseActivity)getActivity();

            if (event.getType() != null) {
                switch (event.getType()) {
                    case PayedIssueUnlocked:
                    case FreeIssueUnlocked:
                    case IssueAlreadyUnlocked:
                        // Waits until the store has loaded before opening the issue. It opens only
                        // if the host is a MainActivity that can show UI at that moment.
                        CategoryStore.getInstance().whenLoaded(new Runnable() {
                            @Override
                            public void run() {
                                Magazine issue = event.getIssue();
                                if (issue != null) {
                                    if (activity != null && activity instanceof MainActivity) {
                                        if (activity.canShowUi()) {
                                            ((MainActivity)activity).openIssue(issue);
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    // Pending purchases and subscription unlocks reload the whole store instead of
                    // opening anything, and only while the activity can show UI.
                    case PendingIssueUnlocked:
                    case PendingSubscriptionUnlocked:
                    case PayedSubscriptionUnlocked:
                        if (activity != null) {
                            if (activity.canShowUi()) {
                                CategoryStore.getInstance().refresh();
                            }
                        }
                        break;
                }
            }
        } else if (data instanceof SettingsEvent) {
            SettingsEvent event = (SettingsEvent)data;
            // Any settings event other than type 2 redraws all rows without changing the data.
            if (event.getType() != 2) {
                if (adapter != null) {
                    adapter.notifyChanged();
                }
            }
        }
    }

}

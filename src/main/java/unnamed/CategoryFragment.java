/*
 * Shows one category's magazines in a swipe-to-refresh grid and loads more pages as the user
 * reaches the end. GalleryFragment sets categoryId, any saved fields and the view fields, and
 * calls initFromCategory; that method fills the title, URLs and magazine array from CategoryStore
 * and subscribes to store, settings and, under MainActivity, unlock notifications.
 * setupRecyclerView then builds the grid from those fields. The adapter's last-item callback
 * drives loadNextPage, which follows nextUrl, while pull-to-refresh reloads from firstUrl and
 * replaces the list. Observer events redraw items or pop the fragment, and onDestroyView removes
 * the subscriptions.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    /**
     * Argument key for categoryId; GalleryFragment's builder writes it and readCategoryArgument
     * reads it.
     */
    static final String CATEGORY_ID_KEY = "category_id";

    /**
     * Null until setupRecyclerView runs with an attached activity, so callers outside the paging
     * callback check it first.
     */
    private IssueAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Grid scroll state taken in onSaveInstanceState and applied to the next layout manager that
     * setupRecyclerView builds.
     */
    protected Parcelable layoutManagerState;

    protected String categoryTitle;
    protected String categoryId;
    /**
     * firstUrl reloads the first page on refresh; nextUrl is the page to append next, and null or
     * empty means there are no more pages.
     */
    protected String firstUrl;
    protected String nextUrl;
    /**
     * Seeded from the store only while null, so a restored array wins; onSaveInstanceState refills
     * it from the adapter so appended pages survive.
     */
    protected Magazine[] magazines;

    protected SwipeRefreshLayout refreshLayout;
    protected TextView titleView;
    protected RecyclerView recyclerView;

    /**
     * Runs from the adapter's last-item callback. On a successful response with a category it
     * replaces the title and both URLs and appends the new magazines. On any failure it puts the
     * old URL back so the next scroll to the end retries. Example: with nextUrl at page 2, a good
     * response carrying page 3 leaves nextUrl at page 3, and a failed one leaves it at page 2.
     */
    private void loadNextPage() {
        if (nextUrl == null || nextUrl.length() == 0) {
            return;
        }

        final String url = nextUrl;
        // Cleared while loading so the same page is not requested twice; restored on failure.
        nextUrl = null;

        showRefreshing();
        ApiClient.fetchCategory(url, new ValueCallback<CategoryResponse>() {
            @Override
            public void onValue(CategoryResponse aboutResponse) {
                if (aboutResponse.isSuccess()) {
                    Category category = aboutResponse.getCategory();
                    if (category != null) {
                        categoryTitle = category.getTitle();
                        firstUrl = category.getFirstUrl();
                        nextUrl = category.getNextUrl();
                        // Appends, unlike onRefresh, which replaces the whole list.
                        adapter.appendIssues(category.getMagazines());
                    } else {
                        nextUrl = url;
                    }

                } else {
                    nextUrl = url;
                }
                // Reached on every outcome, so the spinner never stays on after a response.
                hideRefreshing();
            }
        });
    }

    /**
     * The store must already hold a category for categoryId because its result is used without a
     * null check. Store and unlock subscriptions happen only under a BaseActivity; the settings
     * subscription always happens.
     */
    protected void initFromCategory(){
        FragmentActivity activity = getActivity();
        if(activity instanceof BaseActivity){
            BaseActivity baseActivity = (BaseActivity) activity;
            Category category = CategoryStore.getInstance().getCategory(categoryId);

            // Title and URLs are overwritten from the store even after restoreState set them; only
            // magazines keeps its restored value.
            categoryTitle = category.getTitle();
            firstUrl = category.getFirstUrl();
            nextUrl = category.getNextUrl();
            if (magazines == null) {
                List<Magazine> issues = category.getMagazines();
                magazines = issues.toArray(new Magazine[issues.size()]);
            }

            // Paired with the deleteObserver calls in onDestroyView.
            CategoryStore.getInstance().addObserver(this);
            if(baseActivity instanceof MainActivity){
                UnlockManager.getInstance((MainActivity)baseActivity).addObserver(this);
            }
        }

        SettingsManager.getInstance().addObserver(this);
    }

    /**
     * Needs titleView, refreshLayout and recyclerView bound and magazines non-null, because
     * Arrays.asList below rejects a null array. With no activity the grid is not built at all.
     */
    protected void setupRecyclerView() {

        titleView.setText(categoryTitle);

        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
        refreshLayout.setOnRefreshListener(this);

        int columnSpan;

        Activity activity = getActivity();
        if (activity != null) {
            if (DeviceUtils.isTablet(activity)) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                float displayHeight = displayMetrics.heightPixels;
                float displayWidth = displayMetrics.widthPixels;

                // Short side over long side, so the value does not depend on orientation and lies
                // between 0 and 1.
                float ratio;
                if (displayWidth < displayHeight) {
                    ratio = displayWidth / displayHeight;
                } else {
                    ratio = displayHeight / displayWidth;
                }

                // Example: 1200 by 1920 pixels gives 0.625, so 3 columns upright and 5 in
                // landscape; 1536 by 2048 gives 0.75, so 4 or 6.
                columnSpan = ratio < 0.7f ? 3 : 4;

                // Check for tablet in landscape mode.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    columnSpan = ratio < 0.7f ? 5 : 6;
                }

            } else {
                // Phones always use two columns.
                columnSpan = 2;
            }

            layoutManager = new GridLayoutManager(activity, columnSpan);
            // Applied before the adapter is set so the grid reopens at the saved position.
            if (layoutManagerState != null) {
                layoutManager.onRestoreInstanceState(layoutManagerState);
            }
            adapter = GalleryAdapter
                    .create(activity)
                    .setLastItemCallback(new Runnable() {
                        @Override
                        public void run() {
                            // This callback is what drives paging; nothing else calls
                            // loadNextPage.
                            loadNextPage();
                        }
                    });
            adapter.setIssues(Arrays.asList(magazines));

            recyclerView.setHasFixedSize(true);
            // Spacing is 8 dp converted to pixels for this display.
            recyclerView.addItemDecoration(new ItemSpacingDecoration((int) DeviceUtils.dpToPixels(activity, 8), adapter));
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    public void showRefreshing() {
        // The view may be gone when a network response arrives; GalleryFragment.onDestroyView
        // nulls this field.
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
     * Pops every entry up to and including the one named after CategoryFragment. Any exception
     * from the fragment manager is swallowed, so the call does nothing when the pop cannot run.
     */
    protected void popBackStack(){
        try{
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager != null) {
                fragmentManager.popBackStack(
                        CategoryFragment.class.getSimpleName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }catch (Exception ignored){
        }
    }

    protected void notifyDataChanged(){
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes each subscription made in initFromCategory so a fragment without a view gets no
        // more updates.
        CategoryStore.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);
        FragmentActivity activity = getActivity();
        if(activity instanceof BaseActivity){
            BaseActivity baseActivity = (BaseActivity) activity;
            if(baseActivity instanceof MainActivity){
                UnlockManager.getInstance((MainActivity)baseActivity).deleteObserver(this);
            }
        }
    }

    /**
     * With no firstUrl it only redraws the current items and stops the spinner. Otherwise it
     * reloads the first page, replaces the list and resets nextUrl so paging starts again. On
     * failure the list and the URLs keep their old values.
     */
    @Override
    public void onRefresh() {
        if (TextUtils.isEmpty(firstUrl)) {
            notifyDataChanged();
            hideRefreshing();
        } else {
            ApiClient.fetchCategory(firstUrl, new ValueCallback<CategoryResponse>() {
                @Override
                public void onValue(CategoryResponse aboutResponse) {
                    if (aboutResponse.isSuccess()) {
                        Category category = aboutResponse.getCategory();
                        if (category != null) {
                            categoryTitle = category.getTitle();
                            firstUrl = category.getFirstUrl();
                            nextUrl = category.getNextUrl();
                            if(adapter != null) {
                                adapter.setIssues(category.getMagazines());
                            }
                        }
                    }
                    hideRefreshing();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The super call comes first; GalleryFragment writes magazines and layoutManagerState to
        // the bundle after this returns, so both must be up to date here.
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            List<Magazine> magazineList = adapter.getIssues();
            magazines = magazineList.toArray(new Magazine[magazineList.size()]);
        }

        if (layoutManager != null) {
            layoutManagerState = layoutManager.onSaveInstanceState();
        }
    }

    /**
     * Dispatches on the payload type and ignores which observable sent it. Subscription unlocks
     * redraw every item, while issue unlocks mark only the matching adapter entry unlocked and
     * refresh that single item.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof UnlockEvent){
            UnlockEvent unlockEvent = (UnlockEvent)data;
            // Switching on a null enum would throw a NullPointerException, so a missing type ends
            // handling here.
            if(unlockEvent.getType() == null){
                return;
            }
            switch (unlockEvent.getType()) {
                case PayedSubscriptionUnlocked:
                case PendingSubscriptionUnlocked:
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case IssueAlreadyUnlocked:
                case PendingIssueUnlocked:
                case FreeIssueUnlocked:
                case PayedIssueUnlocked:
                    if(adapter != null) {
                        Magazine issue = unlockEvent.getIssue();
                        if (issue != null) {
                            Magazine toUpdate = adapter.findIssue(issue.getId());
                            if (toUpdate != null) {
                                toUpdate.setUnlocked(true);
                                adapter.refreshIssue(toUpdate.getId());
                            }
                        }
                    }
                    break;
            }
        }else if(data instanceof ContentEvent){
            ContentEvent contentEvent = (ContentEvent)data;
            // Types 1 and 4 redraw, type 3 pops this fragment, and any other type is ignored.
            switch (contentEvent.getType()){
                case 1:
                case 4:
                    notifyDataChanged();
                    break;
                case 3:
                    popBackStack();
                    break;
            }
        }else if(data instanceof SettingsEvent){
            SettingsEvent settingsEvent = (SettingsEvent)data;
            // Settings events of type 2 are ignored; every other settings event redraws the list.
            if(settingsEvent.getType() == 2){
                return;
            }
            notifyDataChanged();
        }
    }
}

/*
 * Search page: the user types a query, presses the keyboard's search action, and the results fill
 * a list. performSearch clears the field, shows a loading overlay, hides the keyboard, logs an
 * analytics event, and replaces any pending search call. Its callback hides the overlay, hands the
 * results to the adapter, keeps a copy in lastResults and shows the response message. lastResults
 * outlives the view and refills the new adapter that setupViews creates. update clears results on
 * some login and subscription events, marks single results unlocked, and redraws on settings
 * changes.
 */
package unnamed;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

public class SearchPageFragment extends PageFragment implements Observer {
    protected SwipeRefreshLayout refreshLayout;
    protected EditText searchField;
    protected RecyclerView recyclerView;
    protected View clickBlocker;

    /**
     * Array copy of the last non-empty results. It refills the adapter for a new view, and
     * SearchPageFragmentImpl saves it in the instance state.
     */
    protected SearchMagazine[] lastResults;

    private SearchResultsAdapter adapter;
    /**
     * The pending search, or null. A new search or destroying the view cancels it.
     */
    private Call searchCall;

    /**
     * Does nothing without a view, since searchField is then null.
     */
    private void performSearch(String query) {
        if (searchField != null) {
            // The field is cleared before the request; the query has already been passed in as an
            // argument.
            searchField.setText("");
            showLoading();

            final Activity activity = getActivity();
            if (activity != null) {
                DeviceUtils.hideKeyboard(activity, searchField);
            }

            // The label is the query lowercased with the default locale.
            GoogleAnalyticsManager.getInstance().sendAll(new HitBuilders.EventBuilder()
                    .setCategory("Action Performed")
                    .setAction("Search")
                    .setLabel(query.toLowerCase())
                    .build());

            // Cancelling the earlier call keeps an older response from replacing the results of
            // the latest query.
            if (searchCall != null) {
                searchCall.cancel();
            }
            searchCall = ApiClient.fetchSearch(new ValueCallback<SearchResponse>() {
                @Override public void onValue(SearchResponse response) {
                    hideLoading();

                    // Cleared so that onDestroyView does not cancel a call that has already
                    // finished.
                    searchCall = null;
                    if (response.isSuccess()) {
                        List<SearchMagazine> results = response.getResults();
                        // Failed, null or empty results leave the previous results on screen and
                        // in lastResults.
                        if (results != null && !results.isEmpty() && adapter != null) {
                            adapter.setResults(results);
                            lastResults = results.toArray(new SearchMagazine[results.size()]);
                        }
                    }
                    // The message is shown on both success and failure, and only for a
                    // BaseActivity host.
                    String message = response.getMessage();
                    if (!TextUtils.isEmpty(message) && activity instanceof BaseActivity) {
                        Snackbar snackbar = ((BaseActivity)activity).showSnackbar(message,
                                Snackbar.LENGTH_SHORT);
                        if (snackbar != null) {
                            snackbar.show();
                        }
                    }
                }
            }, query, 20);
        }
    }

    private TextView.OnEditorActionListener createEditorListener() {
        return new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field returns true, consuming the action without a search. A search, or
                // any other action, returns false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchField.getText().length() == 0) {
                        return true;
                    }
                    performSearch(searchField.getText().toString());
                }
                return false;
            }
        };
    }

    /**
     * Unlike CategoryPageFragment this page also listens for login events and does not observe the
     * category store.
     */
    void registerObservers() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            UnlockManager.getInstance((MainActivity)activity).addObserver(this);
        }
        LoginManager.getInstance().addObserver(this);
        SettingsManager.getInstance().addObserver(this);
    }

    protected void toggleKeyboard(boolean show) {
        if (show) {
            DeviceUtils.showKeyboard(getActivity(), searchField);
        } else {
            DeviceUtils.hideKeyboard(getActivity(), searchField);
        }
    }

    /**
     * The refresh layout stays disabled so a swipe cannot start a refresh; showLoading enables it
     * only to show the spinner. Each view gets a new adapter, refilled from lastResults.
     */
    void setupViews() {
        refreshLayout.setEnabled(false);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
        searchField.setOnEditorActionListener(createEditorListener());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        adapter = SearchAdapter.create(getActivity());
        if (lastResults != null && lastResults.length != 0) {
            adapter.setResults(Arrays.asList(lastResults));
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // An empty listener makes the blocker clickable, so it takes taps meant for the list
        // beneath it while loading.
        clickBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
    }

    @Override
    public void onPageShown() {
        // Focus and keyboard are skipped while a search is loading, because showLoading has
        // disabled the field.
        if (searchField != null && refreshLayout != null) {
            if (!refreshLayout.isRefreshing()) {
                searchField.requestFocus();
                toggleKeyboard(true);
            }
        }
    }

    @Override
    public void onPageHidden() {
        toggleKeyboard(false);
    }

    /**
     * Expects setupViews to have created the adapter.
     */
    protected void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The blocker is shown at full alpha and faded in over 250 ms by the animation.
     */
    protected void showLoading() {
        if (searchField != null) {
            searchField.setEnabled(false);
        }
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);
        }
        if (clickBlocker != null) {
            clickBlocker.setAlpha(1.0f);
            clickBlocker.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(250);
            animation.setInterpolator(new DecelerateInterpolator());
            clickBlocker.startAnimation(animation);
        }
    }

    /**
     * Reverses showLoading: the field is re-enabled, the spinner and layout are disabled, and the
     * blocker fades out over 300 ms before being set to GONE.
     */
    protected void hideLoading() {
        if (searchField != null) {
            searchField.setEnabled(true);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }
        if (clickBlocker != null) {
            // Alpha is set back to 1 because the animation alone supplies the fade.
            clickBlocker.setAlpha(1.0f);
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    clickBlocker.setVisibility(View.GONE);
                }
            });
            clickBlocker.startAnimation(animation);
        }
    }

    /**
     * Cancels a pending search so its result is not applied after the view is gone.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (searchCall != null) {
            searchCall.cancel();
            searchCall = null;
        }
        SettingsManager.getInstance().deleteObserver(this);
        LoginManager.getInstance().deleteObserver(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            UnlockManager.getInstance((MainActivity)activity).deleteObserver(this);
        }
    }

    @Override public void update(Observable observable, Object data) {
        if (data instanceof LoginEvent) {
            // Login event type 1 clears the results, also those kept for a new view.
            if (((LoginEvent)data).getType() == 1) {
                lastResults = null;
                if (adapter != null) {
                    adapter.clearResults();
                }
            }
        } else if (data instanceof SettingsEvent) {
            SettingsEvent event = (SettingsEvent)data;
            // Settings event type 2 is ignored; any other type redraws every row.
            if (event.getType() != 2) {
                notifyAdapterChanged();
            }
        } else if (data instanceof UnlockEvent) {
            UnlockEvent event = (UnlockEvent)data;
            if (event.getType() != null) {
                switch (event.getType()) {
                    // Issue unlocks update the matching result in place and redraw only that row.
                    // An issue that is not among the results changes nothing.
                    case PendingIssueUnlocked:
                    case FreeIssueUnlocked:
                    case PayedIssueUnlocked:
                    case IssueAlreadyUnlocked:
                        if (adapter != null) {
                            Magazine issue = event.getIssue();
                            if (issue != null) {
                                Magazine magazine = adapter.findResult(issue.getId());
                                if (magazine != null) {
                                    magazine.setUnlocked(true);
                                    adapter.refreshResult(magazine.getId());
                                }
                            }
                        }
                        break;
                    // Subscription unlocks clear the results, including the copy kept for a new
                    // view.
                    case PayedSubscriptionUnlocked:
                    case PendingSubscriptionUnlocked:
                        lastResults = null;
                        if (adapter != null) {
                            adapter.clearResults();
                        }
                        break;
                }
            }
        }
    }
}

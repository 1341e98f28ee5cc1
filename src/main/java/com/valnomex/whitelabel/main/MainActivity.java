/*
 * Hosts the main screen. It installs the main fragment and routes taps on issue covers, issue
 * buttons, store buttons, banners and category links to purchase, download, delete, reading or
 * browser flows. It also animates a cover preview from the tapped thumbnail toward the main view's
 * bounds. Between onCreate and onDestroy it observes SettingsManager and LoginManager, pushing
 * login state to the Parse installation and flushing pending analytics on settings events.
 * Orientation is kept in two fields and carried across recreation in the saved state, so onStart
 * can skip a settings refresh after a rotation.
 */
package com.valnomex.whitelabel.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityHelper;
import unnamed.CategoryFragment;
import unnamed.CategoryStore;
import unnamed.Credentials;
import android.support.v7.app.AlertDialog;
import unnamed.DeviceUtils;
import unnamed.GalleryFragment;
import unnamed.GoogleAnalyticsManager;
import unnamed.HttpClient;
import unnamed.Issue;
import unnamed.IssueManager;
import unnamed.LoginEvent;
import unnamed.LoginManager;
import unnamed.Logger;
import unnamed.MainFragment;
import unnamed.MenuDialog;
import unnamed.OrientationSettings;
import unnamed.ReaderConfig;
import unnamed.ResultListener;
import unnamed.SettingsEvent;
import unnamed.SettingsManager;
import unnamed.ToolbarPagerFragment;
import unnamed.UiHelper;
import unnamed.UnlockManager;
import unnamed.ValueCallback;

public class MainActivity extends BaseActivity implements Observer {

    public final String logTag = "MainActivity";

    /**
     * The running cover zoom, or null. Each new zoom or collapse cancels it first so two
     * animations never drive the same view at once, and the end and cancel listeners clear it.
     */
    private Animator currentAnimator;

    /**
     * Created once per activity instance and never read in this class.
     */
    private ActivityHelper appHelper;
    private ToolbarPagerFragment mainFragment;

    /**
     * Assigned by the first expandCover call; onBackPressed checks its visibility to decide
     * whether Back should collapse the preview.
     */
    protected WrapContentDraweeView expandedCover;

    /**
     * Both start undefined and are made equal in onCreate. After a recreation, previousOrientation
     * is replaced from saved state, so isOrientationChanged stays true until onStart copies the
     * current value over it.
     */
    private int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
    private int previousOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Zooms a copy of the tapped cover from its on-screen rectangle to main_view's rectangle while
     * fading in a backdrop. It also wires a tap on the enlarged cover to run the reverse animation
     * back to the same start rectangle.
     */
    private void expandCover(final SimpleDraweeView previewCover, String url) {
        // A cancelled zoom has its cancel listener clear currentAnimator before the new set is
        // assigned below.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        final View backFade = findViewById(R.id.back_fade);
        expandedCover = (WrapContentDraweeView) findViewById(R.id.expanded_cover);
        expandedCover.getHierarchy().setFadeDuration(0);
        // The preview's drawable becomes the placeholder with no fade, so the enlarged view shows
        // the small image at once while the url loads.
        expandedCover.getHierarchy().setPlaceholderImage(previewCover.getDrawable());
        expandedCover.setImageURI(url);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Subtracting main_view's global offset puts both rectangles in one frame, with
        // finalBounds starting at 0,0, to match the X and Y values animated below.
        previewCover.getGlobalVisibleRect(startBounds);
        findViewById(R.id.main_view).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Comparing aspect ratios decides which side of the start rectangle is stretched, so that
        // one uniform scale maps it onto the final rectangle without distortion.
        float currentAspectRatio = (float) finalBounds.width() / finalBounds.height();
        float startAspectRatio = (float) startBounds.width() / startBounds.height();

        final float scale;
        // A relatively wider final frame keeps the start height and widens the start rectangle
        // equally on both sides by deltaWidth.
        if (currentAspectRatio > startAspectRatio) {
            scale = (float) startBounds.height() / finalBounds.height();
            float startWidth = scale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Example: final 1080x1920 (0.5625) and start 200x300 (0.667) fail the test above. So
            // scale = 200/1080 ≈ 0.185, startHeight ≈ 355.6 and deltaHeight ≈ 27.8, and top and
            // bottom each move out by that amount, the int result being truncated.
            scale = (float) startBounds.width() / finalBounds.width();
            float startHeight = scale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        expandedCover.setVisibility(View.VISIBLE);
        // A top-left pivot makes the animated X and Y place the view's corner while scaling grows
        // it down and to the right. With the default centre pivot, the scaled view would not line
        // up with startBounds.
        expandedCover.setPivotX(0f);
        expandedCover.setPivotY(0f);

        backFade.setAlpha(0f);
        backFade.setVisibility(View.VISIBLE);

        // Over 150 ms the view moves from startBounds' corner at the computed scale to
        // finalBounds' corner at full size, while the backdrop fades from 0 to 1.
        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);
        set.setInterpolator(new DecelerateInterpolator());
        set.play(ObjectAnimator.ofFloat(expandedCover, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedCover, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_X, scale, 1f))
                .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_Y, scale, 1f))
                .with(ObjectAnimator.ofFloat(backFade, View.ALPHA, 0f, 1f));

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Stored after start so that a tap on the cover, or Back, during the zoom can cancel it.
        currentAnimator = set;

        // The handler captures startBounds and scale from this call, so a collapse returns to
        // where the thumbnail was when the preview opened.
        expandedCover.setOnClickListener(new View.OnClickListener() {
            private float startScale = scale;

            @Override
            public void onClick(View view) {
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                }

                // Position and scale get only end values, so they animate from wherever an
                // interrupted zoom left the view, while the backdrop alpha restarts from 1.
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(expandedCover, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedCover, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_X, startScale))
                        .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_Y, startScale))
                        .with(ObjectAnimator.ofFloat(backFade, View.ALPHA, 1f, 0f));

                set.setDuration(150);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel run the same cleanup, so even an interrupted collapse
                        // hides both views and leaves the backdrop transparent for the next
                        // expand.
                        expandedCover.setVisibility(View.GONE);
                        currentAnimator = null;
                        backFade.setAlpha(0f);
                        backFade.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        expandedCover.setVisibility(View.GONE);
                        currentAnimator = null;
                        backFade.setAlpha(0f);
                        backFade.setVisibility(View.GONE);
                    }
                });
                set.start();
                currentAnimator = set;
            }
        });
    }

    /**
     * Unlocks the subscription through UnlockManager. When settings enable the login prompt and no
     * User account is logged in, a continue-as-guest confirmation comes first, with no action
     * passed for declining. A null subscription does nothing.
     */
    private void buySubscription(final Subscription subscription) {
        if (subscription != null) {
            Runnable onContinue = new Runnable() {
                @Override
                public void run() {
                    UnlockManager.getInstance(MainActivity.this).unlockSubscription(subscription);
                }
            };

            // getSettings is read at tap time, so a settings change takes effect on the next
            // purchase without restarting the screen.
            if (SettingsManager.getInstance().getSettings(true).isLoginPromptEnabled() && !LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User)) {
                UiHelper.showConfirmation(this, getString(R.string.continue_as_guest), onContinue, null);
            } else {
                onContinue.run();
            }
        }
    }

    /**
     * Same confirmation rule as buySubscription, but unlocks a single issue.
     */
    private void buyIssue(final Magazine issue) {
        if (issue != null) {
            Runnable onContinue = new Runnable() {
                @Override
                public void run() {
                    UnlockManager.getInstance(MainActivity.this).unlockIssue(issue);
                }
            };

            if (SettingsManager.getInstance().getSettings(true).isLoginPromptEnabled() && !LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User)) {
                UiHelper.showConfirmation(this, getString(R.string.continue_as_guest), onContinue, null);
            } else {
                onContinue.run();
            }
        }
    }

    /**
     * Loads the issue by id and starts its download. On failure it shows the returned text, or the
     * no-connection message when that text is empty.
     */
    private void downloadIssue(final String issueId) {
        Runnable onContinue = new Runnable() {
            @Override
            public void run() {
                // The success listener calls download on whatever Issue it receives, with no null
                // check.
                IssueManager.getInstance().loadIssueById(issueId, 6, new ResultListener() {
                    @Override
                    public void onResult(Issue magazine) {
                        magazine.download();
                    }
                }, new ValueCallback<String>() {
                    @Override
                    public void onValue(String value) {
                        if (TextUtils.isEmpty(value)) {
                            showAlertResources(null, Integer.valueOf(R.string.no_internet_connection));
                        } else {
                            showAlert(null, value);
                        }
                    }
                });
            }
        };

        // A known issue with non-zero progress loads at once. An unknown issue, or one with zero
        // progress, first goes through DeviceUtils.checkNetworkAndRun.
        Issue issue = IssueManager.getInstance().getIssue(issueId);
        if (issue != null && issue.getProgress() != 0f) {
            onContinue.run();
        } else {
            DeviceUtils.checkNetworkAndRun(this, onContinue);
        }
    }

    /**
     * Builds a popup whose item ids drive the switch below: 0 pause, 1 download, 2 delete, -1
     * cancel. Pause appears while downloading. Otherwise download appears unless progress equals
     * three times the page count. Delete appears for any non-zero progress, labelled with the
     * settings text when one is set.
     */
    protected void showIssueMenu(View v, final Magazine issue) {
        if (issue != null) {
            final String issueId = issue.getId();
            if (issueId != null) {
                PopupMenu popup = new PopupMenu(this, v);
                Menu menu = popup.getMenu();

                final Issue i = IssueManager.getInstance().getIssue(issueId);
                if (i != null && i.isDownloading()) {
                    menu.add(0, 0, 0, R.string.more_pause);
                } else if (i == null || i.getProgress() != i.getPageCount() * 3) {
                    menu.add(0, 1, 0, R.string.more_download);
                }

                if (i != null && i.getProgress() != 0) {
                    String whiteLabel = SettingsManager.getInstance().getSettings(true).getDeleteButtonText();
                    menu.add(0, 2, 0, TextUtils.isEmpty(whiteLabel) ? getString(R.string.more_delete) : whiteLabel);
                }

                menu.add(0, -1, 0, R.string.cancel);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                // The downloading state is checked again at click time instead of
                                // relying on the state when the menu was built.
                                if (i != null && i.isDownloading()) {
                                    i.pause();
                                }
                                break;

                            case 1:
                                downloadIssue(issueId);
                                break;

                            case 2:
                                // Delete first loads the issue at IssueManager.ARTICLES and
                                // confirms with the loaded result. No error callback is passed, so
                                // a failed load shows nothing.
                                IssueManager.getInstance().loadIssue(issue, IssueManager.ARTICLES, new ResultListener() {
                                    @Override
                                    public void onResult(Issue magazine) {
                                        confirmDelete(magazine);
                                    }
                                }, null);
                                break;
                        }

                        // Every item reports the click as handled, including cancel, whose id -1
                        // matches no case.
                        return true;
                    }
                });

                popup.show();
            }
        }
    }

    /**
     * Shows a cancellable dialog, loads the issue, starts its download and launches the reader.
     * The one-element array lets the anonymous callbacks read and set the cancel flag. Once the
     * flag is set, a late result or error only dismisses the dialog.
     */
    public void openIssue(final Magazine issue) {
        final boolean[] cancel = new boolean[]{false};

        // Choosing cancel in the dialog sets the flag before dismissing, so the load itself keeps
        // running but its outcome is ignored.
        showDialog(null, null, new Runnable() {
            @Override
            public void run() {
                cancel[0] = true;
                dismissDialog();
            }
        });

        IssueManager.getInstance().loadIssue(issue, 7, new ResultListener() {
            @Override
            public void onResult(Issue magazine) {
                dismissDialog();

                if (!cancel[0]) {
                    magazine.download();

                    // The bookmark's page is the default; a SearchMagazine replaces it with its
                    // own page.
                    int page = magazine.getBookmark().getPage();
                    if (issue instanceof SearchMagazine) {
                        page = ((SearchMagazine) issue).getPage();
                    }

                    // With FLAG_ACTIVITY_SINGLE_TOP, a reader already at the top of the stack
                    // receives the intent instead of a new instance being created.
                    ReaderActivity_.intentBuilder(MainActivity.this)
                            .extra("reader_issue_id_extra_key", magazine.getId())
                            .extra("reader_bookmark_extra_key", page)
                            .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .start();

                    dismissDialog();
                }
            }
        }, new ValueCallback<String>() {
            @Override
            public void onValue(String value) {
                dismissDialog();

                if (!cancel[0]) {
                    // Unlike downloadIssue, the no-connection case here uses showMessage instead
                    // of an alert.
                    if (TextUtils.isEmpty(value)) {
                        showMessage(R.string.no_internet_connection);
                    } else {
                        showAlert(null, value);
                    }
                }
            }
        });
    }

    /**
     * Asks before deleting an issue. Yes calls issue.delete and No does nothing. Title and message
     * come from settings and are set only when non-empty, so with both empty the dialog shows just
     * the two buttons.
     */
    protected void confirmDelete(final Issue issue) {
        ReaderConfig settings = SettingsManager.getInstance().getSettings(true);

        String whiteLabelTitle = settings.getDeleteDialogTitle();
        String whiteLabelMessage = settings.getDeleteDialogMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DarkAlertDialog))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        issue.delete();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        if (!TextUtils.isEmpty(whiteLabelTitle)) {
            builder.setTitle(whiteLabelTitle);
        }
        if (!TextUtils.isEmpty(whiteLabelMessage)) {
            builder.setMessage(whiteLabelMessage);
        }

        builder.show();
    }

    /**
     * Opens the issue menu only for owned issues. The return value tells the caller whether the
     * long press was consumed.
     */
    public boolean handleIssueLongPress(View v) {
        boolean handled = false;

        Magazine m = (Magazine) v.getTag(R.id.magazine_object);
        if (m != null && m.isOwned()) {
            showIssueMenu(v, m);

            handled = true;
        }

        return handled;
    }

    /**
     * True after a recreation in which the saved orientation differs from the new one, until
     * onStart makes the two equal.
     */
    public boolean isOrientationChanged() {
        return currentOrientation != previousOrientation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // UnlockManager sees every result first. The default handling runs only when it returns
        // false.
        if (!UnlockManager.getInstance(this).onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is consumed by the first match among a visible WebViewFragment, which is closed, then a
     * visible enlarged cover, then the main fragment's backToFirstPage. Only when backToFirstPage
     * returns false does the activity handle Back normally. A null mainFragment makes Back do
     * nothing.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment instanceof WebViewFragment) {
                    ((WebViewFragment) fragment).close();
                    return;
                }
            }
        }

        if (expandedCover != null && expandedCover.getVisibility() == View.VISIBLE) {
            // callOnClick runs the collapse listener set up in expandCover.
            expandedCover.callOnClick();
        } else if (mainFragment != null && !mainFragment.backToFirstPage()) {
            super.onBackPressed();
        }
    }


    /**
     * The banner's plain tag holds the url. An empty or missing tag is ignored; otherwise the
     * header tap is tracked before the url opens.
     */
    public void onBannerClicked(View v) {
        final String url = (String) v.getTag();
        if (!TextUtils.isEmpty(url)) {
            GoogleAnalyticsManager.getInstance().trackHeaderTap();
            UiHelper.openInBrowser(this, url, R.string.cancel, true, false);
        }
    }

    /**
     * The tapped view's tag holds the category id; a null tag does nothing.
     */
    public void onCategoryMoreButtonClicked(View v) {
        String category = (String) v.getTag();
        if (category != null) {
            try {
                // An existing CategoryFragment is popped together with every back-stack entry
                // above it, so only one category screen is stacked at a time.
                if (getSupportFragmentManager().findFragmentByTag(CategoryFragment.class.getSimpleName()) != null) {
                    getSupportFragmentManager().popBackStackImmediate(CategoryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                CategoryFragment fragment = GalleryFragment.builder()
                        .setCategoryId(category)
                        .build();
                // The entry is named like the tag, which lets the pop above find it and lets Back
                // remove it with the exit_to_right animation.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                        .add(R.id.root_container, fragment, CategoryFragment.class.getSimpleName())
                        .addToBackStack(CategoryFragment.class.getSimpleName())
                        .commit();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait. On tablets, settings pick portrait or landscape when
        // exactly one is allowed; otherwise rotation follows the user setting from API 18, or the
        // sensor before that.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            OrientationSettings orientation = SettingsManager.getInstance().getSettings(true).getOrientationSettings();
            if (orientation.isPortrait() && !orientation.isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (!orientation.isPortrait() && orientation.isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        }

        // Registered on every creation and removed in onDestroy, so a recreated activity never
        // leaves a stale observer behind.
        SettingsManager.getInstance().addObserver(this);
        LoginManager.getInstance().addObserver(this);
        if (appHelper == null) {
            appHelper = new ActivityHelper(this);
        }

        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused instead of building a second one.
        mainFragment = (ToolbarPagerFragment) getSupportFragmentManager().findFragmentByTag(ToolbarPagerFragment.class.getSimpleName());
        if (mainFragment == null) {
            mainFragment = MainFragment.builder().build();
        }

        // Both fields start equal here; only the saved-state branch below can make them differ.
        currentOrientation = getResources().getConfiguration().orientation;
        previousOrientation = currentOrientation;

        // Only a fresh start reloads categories, installs the fragment and reports the launch. A
        // recreation restores the saved previous orientation instead.
        if (savedInstanceState == null) {
            CategoryStore.getInstance().reload();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, mainFragment, ToolbarPagerFragment.class.getSimpleName())
                    .commit();

            // Only the key's presence matters; the false value stored with it is never read here.
            if (!SettingsManager.getInstance().getPreferences().contains("first_run")) {
                SettingsManager.getInstance().getPreferences().edit().putBoolean("first_run", false).apply();
                GoogleAnalyticsManager.getInstance().sendAll(new HitBuilders.EventBuilder("App Started", "First Time?").setLabel("Yes").build());
            } else {
                GoogleAnalyticsManager.getInstance().sendAll(new HitBuilders.EventBuilder("App Started", "First Time?").setLabel("No").build());
            }
        } else {
            if (savedInstanceState.containsKey("previous_orientation")) {
                previousOrientation = savedInstanceState.getInt("previous_orientation");
            }
        }
    }

    /**
     * Observers are always removed. Downloads are stopped and the WebView cache cleared only when
     * the activity is finishing, not on a configuration change.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LoginManager.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);

        if (isFinishing()) {
            IssueManager.getInstance().stopAll();

            // A throwaway WebView is enough, because clearCache clears the application's WebView
            // cache shared by all its WebViews.
            WebView webView = new WebView(getApplicationContext());
            webView.clearCache(true);
            webView.destroy();
        }
    }

    public void onIssueButtonClicked(View v) {
        // The magazine_object tag must hold a Magazine; a missing tag ignores the tap.
        Magazine issue = (Magazine) v.getTag(R.id.magazine_object);
        if (issue != null) {
            switch (v.getId()) {
                case R.id.issue_read_button:
                    openIssue(issue);
                    break;

                case R.id.issue_more_button:
                    Issue i = IssueManager.getInstance().getIssue(issue.getId());
                    // An unknown issue, or a known one neither downloading nor started, goes
                    // straight to download. One not downloading, with progress equal to three
                    // times the page count, goes to delete confirmation. Any other state opens the
                    // issue menu.
                    if (i == null || (i != null && !i.isDownloading() && i.getProgress() == 0f)) {
                        downloadIssue(issue.getId());
                    } else {
                        if (!i.isDownloading() && i.getProgress() == i.getPageCount() * 3) {
                            confirmDelete(i);
                        } else {
                            showIssueMenu(v, issue);
                        }
                    }
                    break;

                case R.id.issue_purchase_button:
                    buyIssue(issue);
                    break;
            }
        }
    }

    /**
     * Owned issues open. Unowned ones go to purchase when previews are disabled globally or for
     * that issue; otherwise the cover is enlarged. The cast means this handler must be bound to a
     * SimpleDraweeView.
     */
    public void onIssueCoverClicked(View v) {
        Magazine issue = (Magazine) v.getTag(R.id.magazine_object);
        if (issue != null) {
            if (issue.isOwned()) {
                openIssue(issue);
            } else if (SettingsManager.getInstance().getSettings(true).isCoverPreviewDisabled() || issue.isPreviewDisabled()) {
                buyIssue(issue);
            } else {
                expandCover((SimpleDraweeView) v, issue.getCoverUrl());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current orientation is saved as the next instance's previous one, letting that
        // instance detect a rotation.
        outState.putInt("previous_orientation", currentOrientation);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Refreshes only when the app was in the background, no refresh is under way and this
        // start is not caused by a rotation. It runs before super.onStart.
        if (MainApplication.isAppInBackground() && !SettingsManager.getInstance().isRefreshing() && !isOrientationChanged()) {
            SettingsManager.getInstance().refresh();
        }

        super.onStart();

        // Passing false here, unlike elsewhere in this class, gives a null result that skips the
        // analytics flush.
        ReaderConfig settings = SettingsManager.getInstance().getSettings(false);
        if (settings != null) {
            GoogleAnalyticsManager.getInstance().sendPending();
        }

        // Clearing the difference here makes later starts of this instance count as ordinary
        // returns, not rotations.
        previousOrientation = currentOrientation;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // UnlockManager state is reset every time the screen stops, which also happens before a
        // rotation.
        UnlockManager.getInstance(this).reset();
    }

    /**
     * The button_type tag selects the flow: "subscription" lists purchasable subscriptions and
     * "external" opens a url; any other type is ignored.
     */
    public void onStoreButtonClicked(View v) {
        final String type = (String) v.getTag(R.id.button_type);
        if (type != null) {
            if (type.equals("subscription")) {
                Object tag = v.getTag(R.id.button_value);
                if (tag != null) {
                    final Buttons b = (Buttons) tag;
                    final List<Subscription> subscriptions = b != null ? b.getSubscriptions() : null;
                    if (subscriptions != null && !subscriptions.isEmpty()) {
                        // Tablets use a PopupMenu anchored to the button, other devices a
                        // MenuDialog. Subscription i gets id i and cancel gets the count, which
                        // the bound check filters out. Example: with 2 subscriptions, ids 0 and 1
                        // buy and id 2 only closes.
                        if (DeviceUtils.isTablet(MainActivity.this)) {
                            PopupMenu subscriptionMenu = new PopupMenu(MainActivity.this, v);
                            subscriptionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    boolean handled = false;

                                    if (item.getItemId() < subscriptions.size()) {
                                        buySubscription(subscriptions.get(item.getItemId()));
                                        handled = true;
                                    }

                                    return handled;
                                }
                            });

                            for (int i = 0; i < subscriptions.size(); i++) {
                                // Locale.UK fixes number formatting of duration and price in the
                                // label, whatever the device locale.
                                subscriptionMenu.getMenu().add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format), subscriptions.get(i).getDuration(), subscriptions.get(i).getPrice()));
                            }

                            subscriptionMenu.getMenu().add(1, subscriptionMenu.getMenu().size(), 0, getString(R.string.cancel));

                            subscriptionMenu.show();
                        } else {
                            MenuDialog subscriptionDialog = new MenuDialog.Builder(MainActivity.this)
                                    .setOnItemClickListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (i < subscriptions.size()) {
                                                buySubscription(subscriptions.get(i));
                                            }
                                        }
                                    })
                                    .build();
                            for (int i = 0; i < subscriptions.size(); i++) {
                                subscriptionDialog.getMenu().add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format), subscriptions.get(i).getDuration(), subscriptions.get(i).getPrice()));
                            }
                            subscriptionDialog.getMenu().add(1, subscriptionDialog.getMenu().size(), 0, getString(R.string.cancel));
                            subscriptionDialog.show();
                        }
                    }
                }
            } else if (type.equals("external")) {
                Object tag = v.getTag(R.id.button_value);
                if (tag != null) {
                    ExternalButton b = (ExternalButton) tag;
                    if (b != null) {
                        // External buttons open in the browser and others inside the app. Both
                        // pass the button's confirmation flag and the inverse of its embedded
                        // flag.
                        if (b.isExternal()) {
                            UiHelper.openInBrowser(this, b.getUrl(), R.string.cancel, b.needsConfirmation(), !b.isEmbedded());
                        } else {
                            UiHelper.openInApp(this, b.getUrl(), R.string.cancel, b.needsConfirmation(), !b.isEmbedded());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Login events update the Parse installation and the HTTP header; settings events may
        // flush analytics; any other data is ignored.
        if (data instanceof LoginEvent) {
            LoginEvent event = (LoginEvent) data;
            try {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                Credentials credentials = event.getCredentials();
                // guest is true unless credentials exist with account type User. Example: null
                // credentials give guest true, and valnomexUserId is not touched in this call.
                installation.put("guest", credentials == null || credentials.getAccountType() == null || credentials.getAccountType() != Credentials.AccountType.User);
                if (credentials != null) {
                    installation.put("valnomexUserId", credentials.getUserId());
                }
                // The save is asynchronous; its callback logs whatever it receives, including a
                // null on success.
                installation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Logger.warn(e);
                    }
                });

                // Runs right after the asynchronous save is started, so the header gets the
                // installation id without waiting for that save to finish.
                HttpClient.setHeader("X_VALNOMEX_APID", ParseInstallation.getCurrentInstallation().getInstallationId());
            } catch (Exception e) {
                Logger.error(e);
            }
        } else if (data instanceof SettingsEvent) {
            // Any settings event whose type is not 2 flushes pending analytics.
            if (((SettingsEvent) data).getType() != 2) {
                GoogleAnalyticsManager.getInstance().sendPending();
            }
        }
    }
}

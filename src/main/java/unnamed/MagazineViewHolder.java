/*
 * Shows one search-result magazine in a list row: a title, a non-interactive HTML preview, a cover
 * image, and read, more or purchase buttons themed from the reader settings. Binding starts an
 * asynchronous issue load. The holder then observes that issue and, on each IssueUpdate, redraws
 * the more button and progress bar on the main thread. The cover's tag holds the currently bound
 * magazine to guard against late results, and the more button's tag remembers its current tint.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;

import java.util.Observable;
import java.util.Observer;

/**
 * View holder used to display MagazineView
 */
public class MagazineViewHolder extends RecyclerView.ViewHolder implements Observer {
    private TextView titleView;
    private WebView contentView;
    private SimpleDraweeView coverImage;
    private Button readButton;
    private Button moreButton;
    private LinearLayout ownedIssueButtons;
    private Button purchaseButton;
    private ProgressBar progressBar;
    /**
     * The issue currently observed; it is replaced by load results and updates and unregistered on
     * the next bind.
     */
    private Issue issue;

    public MagazineViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        coverImage = (SimpleDraweeView) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.cover_image);
        ownedIssueButtons = (LinearLayout) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.owned_issue_buttons);
        readButton = (Button) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.issue_read_button);
        moreButton = (Button) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.issue_more_button);
        purchaseButton = (Button) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.issue_purchase_button);
        progressBar = (ProgressBar) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.issue_progressbar);
        contentView = (WebView) itemView.findViewById(com.valnomex.helsingborgsdagblad.R.id.webView);
        // Returning true consumes every touch before the web view receives it.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // disable touch for webviews inside magazinelist
            }
        });
    }

    public void bind(final SearchMagazine magazine, final Activity activity) {

        // Detaches the previous issue so its updates stop reaching this recycled holder.
        if (issue != null) {
            issue.deleteObserver(this);
        }

        titleView.setText(magazine.getTitle());
        String html = magazine.getHtml();
        // With a null base URL the HTML loads without an origin; text zoom 75 renders it at three
        // quarters of normal size.
        contentView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.getSettings().setTextZoom(75);

        coverImage.setImageURI(magazine.getDisplayUrl(activity));
        // This tag is set before loadIssue, so even an immediate callback finds this magazine in
        // it.
        coverImage.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_object, magazine);

        // The result may come back off the main thread, so the view update is posted to the main
        // looper. A holder bound to another magazine meanwhile ignores it.
        IssueManager.getInstance().loadIssue(magazine, 0, new ResultListener() {
            @Override
            public void onResult(Issue result) {
                // The comparison is by reference, so an equal but distinct magazine object also
                // counts as a different binding.
                if (coverImage.getTag(com.valnomex.helsingborgsdagblad.R.id.magazine_object) != magazine) {
                    return;
                }
                issue = result;
                // Registering before the posted bind lets later IssueUpdate notifications reach
                // update().
                issue.addObserver(MagazineViewHolder.this);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bindDownload(issue);
                    }
                });

            }
        }, null);

        // Owned issues show the read and more buttons with a visible progress bar. Other issues
        // hide both, keep the bar INVISIBLE so it still takes space, and put the price on the
        // purchase button.
        if (magazine.isOwned()) {
            ownedIssueButtons.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.GONE);
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            ownedIssueButtons.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            purchaseButton.setText(magazine.getPriceLabel());
            purchaseButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_object, magazine);
        }

        readButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_object, magazine);
        moreButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_object, magazine);

        // Free mode
        ReaderConfig config = SettingsManager.getInstance().getSettings(true);
        // In cover-only mode every action button is hidden. A long press on the cover goes to
        // MainActivity, whose return value decides whether the press is consumed.
        if (config.isCoverOnlyMode()) {
            ownedIssueButtons.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);
            coverImage.setLongClickable(true);
            if (activity instanceof MainActivity) {
                coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        MainActivity mainActivity = (MainActivity) activity;
                        return mainActivity.handleIssueLongPress(view);
                    }
                });
            }

        } else {

            ThemeSettings themeSettings = config.getTheme();
            // Color.parseColor throws IllegalArgumentException for an unparsable string, so the
            // theme colors must be valid.
            int primaryColor = Color.parseColor(themeSettings.getPrimaryColor());
            Integer secondaryColor = Color.parseColor(themeSettings.getSecondaryColor());

            // MULTIPLY tints the background drawables. The more button's tint is stored in its tag
            // so bindDownload can skip recoloring when nothing changed.
            readButton.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            purchaseButton.getBackground().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
            moreButton.getBackground().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
            moreButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color, secondaryColor);
        }
    }

    /**
     * Configures the moreButton based on the state of the downloading issue.
     */
    protected void bindDownload(Issue issue) {

        // A null issue leaves the row unchanged.
        if (issue != null) {

            if (moreButton != null) {

                // Progress runs from 0 to three times the page count. For a 20-page issue that is
                // idle, 0 shows Download and 60 shows Delete; any other value, or any progress
                // while downloading, shows More.
                if (!issue.isDownloading() && issue.getProgress() == 0) {
                    // Show download button
                    moreButton.setText(com.valnomex.helsingborgsdagblad.R.string.more_download);
                    ReaderConfig config = SettingsManager.getInstance().getSettings(true);
                    ThemeSettings themeSettings = config.getTheme();
                    Integer secondaryColor = Color.parseColor(themeSettings.getSecondaryColor());
                    Integer currentColor = (Integer) moreButton.getTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color);
                    // Recoloring happens only when the tagged tint differs. mutate gives this
                    // button its own drawable state, so the tint does not spread to other views
                    // sharing the drawable.
                    if (currentColor == null || currentColor.intValue() != secondaryColor.intValue()) {
                        moreButton.getBackground().mutate().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color, secondaryColor);
                    }
                } else if (!issue.isDownloading() && issue.getProgress() == (issue.getPageCount() * 3)) {
                    // Show delete button
                    ReaderConfig config = SettingsManager.getInstance().getSettings(true);

                    // A null or empty configured label falls back to the built-in delete string.
                    String deleteLabel = config.getDeleteButtonText();
                    if (TextUtils.isEmpty(deleteLabel)) {
                        moreButton.setText(com.valnomex.helsingborgsdagblad.R.string.more_delete);
                    } else {
                        moreButton.setText(deleteLabel);
                    }

                    ThemeSettings themeSettings = config.getTheme();
                    String dangerColorValue = themeSettings.getDangerColor();
                    // With no danger color, the delete state uses the secondary color.
                    if (dangerColorValue == null) {
                        dangerColorValue = themeSettings.getSecondaryColor();
                    }
                    Integer dangerColor = Color.parseColor(dangerColorValue);
                    Integer currentColor = (Integer) moreButton.getTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color);
                    if (currentColor == null || currentColor.intValue() != dangerColor.intValue()) {
                        moreButton.getBackground().mutate().setColorFilter(dangerColor, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color, dangerColor);
                    }
                } else {
                    // Show more button
                    moreButton.setText(com.valnomex.helsingborgsdagblad.R.string.button_more);
                    ReaderConfig config = SettingsManager.getInstance().getSettings(true);
                    ThemeSettings themeSettings = config.getTheme();
                    Integer secondaryColor = Color.parseColor(themeSettings.getSecondaryColor());
                    Integer currentColor = (Integer) moreButton.getTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color);
                    if (currentColor == null || currentColor.intValue() != secondaryColor.intValue()) {
                        moreButton.getBackground().mutate().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(com.valnomex.helsingborgsdagblad.R.id.magazine_color, secondaryColor);
                    }
                }

            }

            if (progressBar != null) {
                // Same three-times-page-count scale as above, so a full bar matches the delete
                // state.
                progressBar.setMax(issue.getPageCount() * 3);
                progressBar.setProgress(issue.getProgress());
            }

        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Only IssueUpdate notifications matter. Observable notifies on the caller's thread, so
        // both the field change and the rebind are posted to the main looper.
        if (data instanceof IssueUpdate) {
            final IssueUpdate issueUpdate = (IssueUpdate) data;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The issue comes from the update rather than the observable, so the field
                    // follows whichever issue the update reports.
                    issue = issueUpdate.getIssue();
                    bindDownload(issue);
                }
            });

        }
    }
}

/*
 * Binds a Magazine to a store row with cover, title, read, more and purchase buttons and a
 * progress bar, then keeps the row current while the issue downloads. When the issue is already
 * stored, the cover comes from its first page's image on disk; otherwise it comes from the
 * magazine's remote URL. After IssueManager loads the Issue, the holder observes it, and each
 * IssueUpdate replaces the held issue and reruns updateState on the main thread. The
 * magazine_object tag ties late results to the magazine shown now, and the magazine_color tag
 * records the more button's last tint.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class IssueHolder extends BindableViewHolder implements Observer{

    private TextView title;
    private WrapContentDraweeView coverImage;
    private LinearLayout ownedButtons;
    private Button readButton;
    private Button moreButton;
    private Button purchaseButton;
    private ProgressBar progressBar;
    private Issue issue;

    public IssueHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.issue_title);
        coverImage = (WrapContentDraweeView) view.findViewById(R.id.cover_image);
        ownedButtons = (LinearLayout) view.findViewById(R.id.owned_issue_buttons);
        readButton = (Button) ownedButtons.findViewById(R.id.issue_read_button);
        moreButton = (Button) ownedButtons.findViewById(R.id.issue_more_button);
        purchaseButton = (Button) view.findViewById(R.id.issue_purchase_button);
        progressBar = (ProgressBar) view.findViewById(R.id.issue_progressbar);
    }

    @Override
    public void bind(final Object obj, final Activity activity) {
        if (obj instanceof Magazine) {
            // A recycled holder first stops observing the issue it showed before, so that issue's
            // progress no longer reaches this row.
            if (issue != null) {
                issue.deleteObserver(this);
            }
            Magazine magazine = (Magazine) obj;
            title.setText(magazine.getTitle() == null ? "" : magazine.getTitle());

            // Check for cached cover image.
            Issue issue = IssueManager.getInstance().getIssue(magazine.getId());
            // Stays null unless IssueManager already knows the issue and its first page names an
            // image file that exists on disk; if the file at the recorded path is gone, the remote
            // cover is used.
            File coverImageFile = null;
            if (issue != null) {
                Page page = issue.getPages().get(0);
                if (page != null && page.getImagePath() != null) {
                    coverImageFile = new File(page.getImagePath());
                    if (!coverImageFile.exists()) {
                        coverImageFile = null;
                    }
                }
            }

            Uri coverImageUri;
            if (coverImageFile != null && coverImageFile.exists()) {
                coverImageUri = Uri.fromFile(coverImageFile);
            } else {
                String coverImage = magazine.getCoverUrl(activity);
                coverImageUri = Uri.parse(coverImage);
            }

            // Set cover image for view holder.
            coverImage.setImageURI(coverImageUri);
            // This tag must be set before loadIssue is called, because the callback compares
            // against it to notice that the holder was rebound.
            coverImage.setTag(R.id.magazine_object, magazine);

            // The result may arrive off the main thread. The holder subscribes to the issue and
            // posts the first state update to the main thread; a holder bound to another magazine
            // meanwhile ignores it.
            IssueManager.getInstance().loadIssue(magazine, 0, new ResultListener() {
                @Override
                public void onResult(Issue issue) {
                    // The comparison is by reference: if the holder was rebound to any other
                    // Magazine object before the result arrived, even one for the same issue, the
                    // result is dropped and nothing is observed.
                    if (coverImage.getTag(R.id.magazine_object) != magazine) {
                        return;
                    }
                    IssueHolder.this.issue = issue;
                    IssueHolder.this.issue.addObserver(IssueHolder.this);

                    // The first state update is posted to the main looper because views may only
                    // be changed on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateState(IssueHolder.this.issue);
                        }
                    });
                }
            }, null);

            // Set buttons and progress.
            if (magazine.isOwned()) {
                // Owned issues show the read and more buttons with a visible progress bar. Other
                // issues show only the price button, and the progress bar becomes INVISIBLE, so it
                // still takes its space in the layout.
                ownedButtons.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
            } else {
                purchaseButton.setVisibility(View.VISIBLE);
                ownedButtons.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                purchaseButton.setText(magazine.getPriceLabel());
                purchaseButton.setTag(R.id.magazine_object, magazine);
            }

            readButton.setTag(R.id.magazine_object, magazine);
            moreButton.setTag(R.id.magazine_object, magazine);

            ReaderConfig settings = SettingsManager.getInstance().getSettings(true);
            // Cover-only mode hides both button groups but leaves the progress bar as set above.
            if (settings.isCoverOnlyMode()){
                // Hide buttons and handle the cover through long press instead.
                ownedButtons.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.GONE);

                // Add support for long press.
                coverImage.setLongClickable(true);
                // The long press is consumed only when the hosting activity is a MainActivity and
                // its handler returns true; a false result lets the view's default handling
                // continue.
                coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (activity instanceof MainActivity) {
                            return ((MainActivity) activity).handleIssueLongPress(v);
                        }
                        return false;
                    }
                });

            } else {
                // Set correct colors to buttons.
                ThemeSettings theme = settings.getTheme();
                Integer color = Color.parseColor(theme.getPrimaryColor());
                Integer tintColor = Color.parseColor(theme.getSecondaryColor());

                // The read button uses the primary color, and the purchase and more buttons use
                // the secondary color. The secondary color is also stored on the more button, so
                // updateState can skip an identical re-tint.
                readButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                purchaseButton.getBackground().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                moreButton.getBackground().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                moreButton.setTag(R.id.magazine_color, tintColor);
            }
        }
    }

    /**
     * Chooses the more button's label and tint from the issue's download state and sets the
     * progress bar; each page counts as three progress units.
     */
    protected void updateState(Issue issue) {
        if (issue != null) {

            // Handle more button.
            if (moreButton != null) {
                // There are three states. Not downloading with progress 0 offers download. Not
                // downloading with progress equal to pages × 3 (for 12 pages, 36) offers delete.
                // Anything else, including a running download, shows the plain more label.
                if (!issue.isDownloading() && issue.getProgress() == 0) {
                    moreButton.setText(R.string.more_download);

                    Integer color = Color.parseColor(SettingsManager.getInstance().getSettings(true).getTheme().getSecondaryColor());
                    Integer previousColor = (Integer) moreButton.getTag(R.id.magazine_color);
                    if (previousColor == null || previousColor.intValue() != color.intValue()) {
                        // mutate() gives this button its own drawable state, so the filter does
                        // not spread to other views sharing the same background; the tag stores
                        // the color so the filter is applied again only when the color changes.
                        Drawable drawable = moreButton.getBackground().mutate();
                        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(R.id.magazine_color, color);
                    }

                } else if (!issue.isDownloading() && issue.getProgress() == issue.getPageCount() * 3) {
                    ReaderConfig config = SettingsManager.getInstance().getSettings(true);

                    // A configured delete text overrides the string resource; a null or empty text
                    // falls back to it.
                    String text = config.getDeleteButtonText();
                    if (TextUtils.isEmpty(text)) {
                        moreButton.setText(R.string.more_delete);
                    } else {
                        moreButton.setText(text);
                    }

                    ThemeSettings theme = config.getTheme();
                    String dangerColor = theme.getDangerColor();
                    Integer dangerColorInt = Color.parseColor(dangerColor == null ? theme.getSecondaryColor() : dangerColor);

                    Integer previousColor = (Integer) moreButton.getTag(R.id.magazine_color);
                    if (previousColor == null || previousColor.intValue() != dangerColorInt.intValue()) {
                        Drawable drawable = moreButton.getBackground().mutate();
                        drawable.setColorFilter(dangerColorInt, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(R.id.magazine_color, dangerColorInt);
                    }

                } else {
                    moreButton.setText(R.string.button_more);
                    Integer color = Color.parseColor(SettingsManager.getInstance().getSettings(true).getTheme().getSecondaryColor());
                    Integer previousColor = (Integer) moreButton.getTag(R.id.magazine_color);
                    if (previousColor == null || previousColor.intValue() != color.intValue()) {
                        Drawable drawable = moreButton.getBackground().mutate();
                        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(R.id.magazine_color, color);
                    }
                }
            }

            // Handle ProgressBar.
            if (progressBar != null) {
                // Each page counts three units, so 12 pages give a maximum of 36, the value that
                // marks a finished download above.
                int pages = 3;
                progressBar.setMax(issue.getPageCount() * pages);
                progressBar.setProgress(issue.getProgress());
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only IssueUpdate payloads are handled; the issue they carry replaces the held one before
        // the UI change is posted to the main looper, whichever thread sent the notification.
        if (data instanceof IssueUpdate){
            issue = ((IssueUpdate) data).getIssue();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads the field when it runs, so if another update arrived
                    // meanwhile, the newer issue is shown.
                    updateState(issue);
                }
            });
        }
    }
}

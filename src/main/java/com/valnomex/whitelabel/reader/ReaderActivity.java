/*
 * Hosts a page reader for one issue: a ReaderFragment shows the pages, and hotspot taps, the table
 * of contents, sharing and back presses are routed through this activity. readIntentExtras fills
 * issueId and the one-based currentPage and must run before onCreate, which turns currentPage into
 * the fragment's zero-based start index. openItem sends a tapped hotspot, by its numeric type, to
 * an email intent, an outside viewer, a page jump or the article menu. Web, article and gallery
 * overlays are added to root_container with their base class name as both tag and back stack name,
 * and onBackPressed pops them by that name. When the activity is finishing, onDestroy posts the
 * current page back as a one-based bookmark.
 */
package com.valnomex.whitelabel.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.pdfium.PdfiumCore;

import java.util.List;

import unnamed.ArticleFragment;
import unnamed.ArticleGalleryFragment;
import unnamed.ArticlePagerFragment;
import unnamed.Article;
import unnamed.BaseGalleryFragment;
import unnamed.DeviceUtils;
import unnamed.ExternalWebFragment;
import unnamed.GoogleAnalyticsManager;
import unnamed.Hotspot;
import unnamed.ImageCache;
import unnamed.Issue;
import unnamed.IssueManager;
import unnamed.Logger;
import unnamed.ApiClient;
import unnamed.MenuDialog;
import unnamed.ReaderFragment;
import unnamed.ReaderFragment_;
import unnamed.TocListFragment;
import unnamed.WebFragment;

public class ReaderActivity extends com.valnomex.whitelabel.BaseActivity {

    private static PdfiumCore pdfiumCore = new PdfiumCore();
    private ReaderFragment readerFragment;

    /**
     * One-based page to open at, set by readIntentExtras; onCreate subtracts one to get the
     * fragment's start index.
     */
    protected int currentPage;

    /**
     * Key for IssueManager lookups, the fragment builders and the bookmark posted in onDestroy; it
     * stays null until readIntentExtras runs.
     */
    protected String issueId;

    /**
     * Null hotspots and type values with no case here do nothing.
     */
    public void openItem(Hotspot hotspot) {
        if (hotspot == null) {
            return;
        }
        switch (hotspot.getType()) {
            // Types 2, 4 and 6 share one path: a mailto: URL becomes an email intent built from
            // its to, subject, body and cc parts, and any other non-empty URL opens in an in-app
            // web fragment; an empty or null URL does nothing.
            case 2:
            case 4:
            case 6:
                String url = hotspot.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("mailto:")) {
                        MailTo mailTo = MailTo.parse(url);
                        Intent i = DeviceUtils.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                        startActivity(i);
                    } else {
                        try {
                            // Popping the WebFragment entry inclusively removes any web page
                            // already open, so a second tap replaces the page instead of stacking
                            // another one.
                            getSupportFragmentManager().popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            WebFragment webFragment = ExternalWebFragment.newBuilder().setUrl(url).build();
                            GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "External", url);
                            // The tag and back stack name are WebFragment's simple name even
                            // though the fragment comes from the ExternalWebFragment builder,
                            // because the pop above and onBackPressed look it up by that name.
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right).add(R.id.root_container, webFragment, WebFragment.class.getSimpleName()).addToBackStack(WebFragment.class.getSimpleName()).commit();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
                break;
            // Type 3 is tracked under the label Movie and hands its URL to any activity that can
            // view it.
            case 3:
                String movieUrl = hotspot.getUrl();
                GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Movie", movieUrl);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(movieUrl));
                // Resolution is checked first so that startActivity is not called when nothing can
                // handle the intent.
                if (hasActivityFor(viewIntent)) {
                    try {
                        startActivity(viewIntent);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                } else {
                    // No app can play the movie, so open it in the in-app browser
                    try {
                        getSupportFragmentManager().popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        WebFragment webFragment = ExternalWebFragment.newBuilder().setUrl(movieUrl).build();
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right).add(R.id.root_container, webFragment, WebFragment.class.getSimpleName()).addToBackStack(WebFragment.class.getSimpleName()).commit();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                break;
            // Type 5 carries a page number in its URL field: "12" is parsed to 12 and passed to
            // setCurrentPage, while a non-numeric value is logged and ignored before any tracking
            // happens.
            case 5:
                try {
                    String extUrl = hotspot.getUrl();
                    int page = Integer.parseInt(extUrl);
                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Internal", extUrl);
                    if (readerFragment != null)
                        readerFragment.setCurrentPage(page);
                } catch (NumberFormatException e) {
                    Logger.warn(e);
                }
                break;
            // Types 1 and 7 both open the article menu; the type is passed on only to choose the
            // analytics label.
            case 1:
            case 7:
                showArticleMenu(hotspot, hotspot.getType());
                break;
            default:
                break;
        }
    }

    /**
     * The menu is shown only when the issue is found, has an article list and one of its articles
     * matches the hotspot's article id; otherwise the method returns without showing anything.
     */
    protected void showArticleMenu(final Hotspot hotspot, final int type) {

        final String articleId = hotspot.getArticleId();
        final Issue issue = IssueManager.getInstance().getIssue(issueId);
        if (issue != null) {
            List<Article> articles = issue.getArticles();
            if (articles != null) {
                Article article = null;
                // Linear search; the first article whose id equals the hotspot's article id is
                // used.
                for (Article a : articles) {
                    if (a.getId().equals(hotspot.getArticleId())) {
                        article = a;
                        break;
                    }
                }
                if (article == null) {
                    return;
                }

                // The gallery item is offered only when the article has at least one image.
                final boolean hasAlbum = !article.getImages().isEmpty();

                // The listener's which values 0 and 1 are the ids given to the read and gallery
                // items added below; the cancel item's id 2 has no case, so choosing it starts
                // nothing.
                MenuDialog menu = new MenuDialog.Builder(this).setOnItemClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Types 1 and 7 get separate analytics labels; any other type
                                // opens the article without tracking.
                                if (type == 1)
                                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Article Textmode", null);
                                else if (type == 7)
                                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Custom Article Textmode", null);

                                try {
                                    // As with web pages, any open article fragment is popped
                                    // before the new one is added under the ArticleFragment name
                                    // that onBackPressed searches for.
                                    getSupportFragmentManager().popBackStack(ArticleFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    ArticleFragment articleFragment = ArticlePagerFragment.builder().setIssueAndArticle(issueId, articleId).build();
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right).add(R.id.root_container, articleFragment, ArticleFragment.class.getSimpleName()).addToBackStack(ArticleFragment.class.getSimpleName()).commit();
                                }
                                catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;

                            case 1:
                                if (type == 1)
                                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Article Gallery", null);
                                else if (type == 7)
                                    GoogleAnalyticsManager.getInstance().trackHotspot(hotspot, "Custom Article Gallery", null);

                                try {
                                    // Gallery overlays follow the same pop-then-add pattern under
                                    // the BaseGalleryFragment name.
                                    getSupportFragmentManager().popBackStack(BaseGalleryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    BaseGalleryFragment fragment = ArticleGalleryFragment.builder().issueArticle(issueId, articleId).build();
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right).add(R.id.root_container, fragment, BaseGalleryFragment.class.getSimpleName()).addToBackStack(BaseGalleryFragment.class.getSimpleName()).commit();
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                        }
                    }
                }).build();

                Menu menuItems = menu.getMenu();

                menuItems.add(Menu.NONE, 0, Menu.NONE, R.string.read_article);
                if (hasAlbum) {
                    menuItems.add(Menu.NONE, 1, Menu.NONE, R.string.open_gallery);
                }
                menuItems.add(Menu.FIRST, 2, Menu.NONE, R.string.cancel);

                menu.show();
            }
        }
    }

    /**
     * True when the package manager lists at least one activity for the intent.
     */
    protected boolean hasActivityFor(Intent i) {
        return getPackageManager().queryIntentActivities(i, 0).size() > 0;
    }

    /**
     * Closes the table of contents by popping its back stack entry inclusively, then jumps to the
     * page if one is given; a null page only closes the list.
     */
    public void showPage(Integer page) {
        getSupportFragmentManager().popBackStack(TocListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (page != null) {
            if (readerFragment != null)
                readerFragment.setCurrentPage(page);
        }
    }

    // A start page beyond the first overrides the saved bookmark
    protected void readIntentExtras() {
        // Missing extras default to 1 for both values. With bookmark 7 and no start page,
        // currentPage becomes 7; with start page 3 it becomes 3 whatever the bookmark. A null
        // intent leaves issueId and currentPage as they were.
        Intent intent = getIntent();

        if (intent != null) {
            issueId = intent.getStringExtra("reader_issue_id_extra_key");
            int bookmark = intent.getIntExtra("reader_bookmark_extra_key", 1);
            int startPage = intent.getIntExtra("reader_start_page_extra_key", 1);

            if (startPage > 1) {
                bookmark = startPage;
            }

            currentPage = bookmark;
        }
    }

    /**
     * Each press closes at most one overlay, checked in a fixed order: table of contents, article,
     * gallery, web page. It does not look at which one is on top. With none open, the reader
     * fragment may consume the press; otherwise the activity finishes, and it also finishes
     * whenever readerFragment is null.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                if (fm.findFragmentByTag(TocListFragment.class.getSimpleName()) != null) {
                    fm.popBackStack(TocListFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                if (fm.findFragmentByTag(ArticleFragment.class.getSimpleName()) != null) {
                    fm.popBackStack(ArticleFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                if (fm.findFragmentByTag(BaseGalleryFragment.class.getSimpleName()) != null) {
                    fm.popBackStack(BaseGalleryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                if (fm.findFragmentByTag(WebFragment.class.getSimpleName()) != null) {
                    fm.popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while popping is logged and falls through to the reader's own back
            // handling.
            Logger.error(e);
        }
        if (readerFragment == null || !readerFragment.handleBack()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 18 the rotation follows the sensor in all four directions but respects the
        // user's rotation lock; older versions use the sensor setting that ignores the lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // After recreation the fragment manager has already restored the ReaderFragment under its
        // tag, so it is reused with its state instead of being rebuilt.
        readerFragment = (ReaderFragment) getSupportFragmentManager().findFragmentByTag(ReaderFragment.class.getSimpleName());

        if (readerFragment == null) {
            // A fresh reader is built from issueId and currentPage, which readIntentExtras set
            // earlier; the start index is zero-based, so page 3 becomes index 2.
            readerFragment = ReaderFragment_.newBuilder().setIssueId(issueId).setStartIndex(currentPage-1).build();
        }

        // The remaining setup, including placing the reader in root_container, runs only on first
        // creation; on recreation the restored fragment stays where it is.
        if(savedInstanceState == null) {
            System.gc();
        dismissDialog();

        Issue issue = IssueManager.getInstance().getIssue(issueId);
        if (issue != null) {
            GoogleAnalyticsManager.getInstance().onMagazineOpened(issue);
        } else {
            Logger.info("WARNING! getCachedIssue returned null! Analytics can't fully init the read now!");
        }
        // commit() only schedules the replace, so the layout holding root_container, which the
        // subclass sets after this method returns, is in place when the transaction runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_container, readerFragment, ReaderFragment.class.getSimpleName()).commit();
    }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bookmark post, the analytics pause and the image cache release happen only when the
        // activity is finishing, not when it is destroyed for a configuration change.
        if (isFinishing()) {
            if(readerFragment != null && issueId != null){
                // The reader's page index is zero-based, so index 4 is posted as page 5, the same
                // one-based form that readIntentExtras reads back as a bookmark.
                ApiClient.postBookmark(issueId, readerFragment.getCurrentPage()+1);
            }
            GoogleAnalyticsManager.getInstance().onPause();
            ImageCache.get(this).clearMemory();
            ImageCache.get(this).releaseCache();
        }
        System.gc();
    }

    /**
     * Pops whatever entry is on top of the back stack, unlike onBackPressed, which pops by name.
     */
    public void onFragmentBack(View anchorView) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Builds share text from tags on the anchor view. Nothing happens without a String share URL,
     * or, when there is no page tag, without a reader fragment.
     */
    public void onShareButton(View anchorView) {

        if (anchorView != null) {
            Object shareUrl = anchorView.getTag(R.id.share_url);
            Object articleId = anchorView.getTag(R.id.share_article_id);
            Object pageObj = anchorView.getTag(R.id.share_page);

            if (shareUrl instanceof String) {
                // An Integer page tag is used as it is; otherwise the reader's zero-based index
                // plus one is used.
                String page = null;
                if (pageObj instanceof Integer)
                    page = String.valueOf(pageObj);
                else if (readerFragment != null)
                    page = String.valueOf(readerFragment.getCurrentPage() + 1);

                if (page != null) {
                    // {page} is filled first. Then the article id fills {text_mode_article_id},
                    // or, with no id, the whole article/{text_mode_article_id} segment is removed,
                    // so p/{page}/article/{text_mode_article_id} with page 5 and no id becomes
                    // p/5/.
                    String url = ((String) shareUrl).replace("{page}", page);
                    if (articleId instanceof String) {
                        url = url.replace("{text_mode_article_id}", (String)articleId);
                    } else {
                        url = url.replace("article/{text_mode_article_id}", "");
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // FLAG_ACTIVITY_NEW_DOCUMENT is used from API 21; older versions get
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    } else {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }

                    i.putExtra(Intent.EXTRA_TEXT, url);
                    try {
                        // The chooser has no title, and any failure to start it is dropped without
                        // logging.
                        startActivity(Intent.createChooser(i, null));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}

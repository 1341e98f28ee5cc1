/*
 * Shows one article as HTML in an ObservableWebView, with an optional image gallery above the web
 * content. loadArticle must run first to parse the article and keep the template. setupWebView
 * then needs widgets bound by a subclass: it fills the gallery or hides it, and loads the template
 * with the article HTML inserted. Scroll callbacks report deltas to the listener and shrink the
 * web view's top margin as the user scrolls. Zoom passes both ways between the page script and the
 * listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;

public class ArticleWebFragment extends Fragment implements ObservableScrollViewCallbacks {
    private Article article;
    private String template;

    private Integer lastPosition;
    private ArticleFragment scrollListener;
    private int galleryHeight;
    private RelativeLayout.LayoutParams webLayoutParams;

    protected ObservableWebView webView;
    protected LinearLayout galleryHolder;
    protected ViewPager galleryPager;
    protected CirclePageIndicator galleryIndicator;

    /*
     *
     * ScrollView functions
     *
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (scrollListener != null && lastPosition != null) {
            // The first callback reports no delta because lastPosition is still null; after that,
            // a scroll from 120 to 150 reports 30.
            int delta = scrollY - lastPosition;
            scrollListener.onScrollDelta(delta);
        }
        lastPosition = scrollY;

        if (galleryHolder.getVisibility() == View.VISIBLE) {
            if (scrollY == 0) {
                setTopMargin(galleryHeight);
            } else {
                int topMargin = webLayoutParams.topMargin;
                final int value = Math.max(scrollY, 0);
                // The target margin shrinks as the page scrolls: with a gallery height of 300,
                // scrollY 100 gives 200, and any scrollY of 300 or more gives 0.
                int delta = galleryHeight - Math.min(value, galleryHeight);
                // Passes the current margin, the target and 0.25 to DeviceUtils.lerp; setTopMargin
                // clamps whatever comes back.
                setTopMargin(DeviceUtils.lerp(topMargin, delta, 0.25f));
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    public void setScrollListener(ArticleFragment scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void setTopMargin(float topMargin) {
        // Clamps the margin to the range 0 to galleryHeight. The layout params are changed in
        // place, so requestLayout is needed for the web view to be laid out again.
        webLayoutParams.topMargin = (int) Math.max(Math.min(topMargin, galleryHeight), 0);
        webView.requestLayout();
    }

    protected void loadArticle(String articleJSON, String templateHTML) {
        article = DeviceUtils.fromJson(articleJSON, Article.class);
        template = templateHTML;
    }

    protected void setupWebView() {
        // The cast assumes the web view's parent is a RelativeLayout; setTopMargin later mutates
        // this same params object.
        webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();

        if (article.getImages().isEmpty()) {
            galleryHolder.setVisibility(View.GONE);
        } else {
            galleryHeight = (int) getResources().getDimension(R.dimen.article_reader_gallery_height);
            // Starts the top margin at the full gallery height, the same value onScrollChanged
            // restores at scrollY 0.
            setTopMargin(galleryHeight);

            galleryPager.setAdapter(MainThreadGalleryAdapter.create(getContext()).setItems(article.getImages()));
            galleryIndicator.setViewPager(galleryPager);
            galleryIndicator.setSnap(true);
        }

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the template's ZoomManager calls and for the JSInterface
        // bridge added below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setScrollViewCallbacks(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because this method returns true, no clicked link loads inside the web view:
                // mailto links open an email intent and all others go out as ACTION_VIEW.
                if (getActivity() != null && url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = DeviceUtils.createEmailIntent(mt.getTo(), mt.getSubject(),
                            mt.getBody(), mt.getCc());
                    getActivity().startActivity(i);

                } else {
                    if (Uri.parse(url).getScheme() == null) {
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Defers to WebViewClient's default handling, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.addJavascriptInterface(new JsBridge(), "JSInterface");
        // Every %article% marker in the template is replaced by the article HTML, and the
        // article's base URL lets relative links and assets resolve.
        webView.loadDataWithBaseURL(article.getBaseUrl(), template.replace("%article%", article.getHtml()), "text/html", "UTF-8", "");
    }

    public int getScrollPosition() {
        return webView == null ? -1 : webView.getScrollY();
    }

    public Article getArticle() {
        return article;
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it posts to the UI thread and, if the
     * view still exists, calls the page script: with no argument for a null or NaN zoom, or with
     * the value itself, so 1.5 becomes ZoomManager.updateWithZoom(1.5).
     */
    public void updateZoom(final Float zoom) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (zoom == null || zoom.isNaN()) {
                        // If no zoom levels has been received, call without parameter to update
                        webView.loadUrl("javascript:ZoomManager.update();");
                    } else {
                        // If a zoom level has been received, call with parameter to update
                        webView.loadUrl("javascript:ZoomManager.updateWithZoom(" + String.valueOf(zoom) + ");");
                    }
                }
            }
        });
    }

    public class JsBridge {
        /*
         * This method allows JS to detect that a zoom has occurred; the zoom value is passed on to the listener.
         */
        @JavascriptInterface
        public void zoomHasBeenUpdated(float zoomValue) {
            if (scrollListener != null) {
                scrollListener.updateProgress(article, zoomValue);
            }
        }
    }
}

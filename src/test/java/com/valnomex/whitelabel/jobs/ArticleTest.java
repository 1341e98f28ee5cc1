package com.valnomex.whitelabel.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.ArticleWebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Read article" on the article hotspot pages through the issue's articles in web views with their
 * image strip; the toolbar slides away while reading down; a zoom on one article reaches the others;
 * share carries the shown article.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Test
    public void textMode() throws Exception {
        final ReaderActivity_ reader = OpenIssue.open("1003").get();
        OpenIssue.area(reader, .1f, .1f, .8f, .3f).performClick();
        HotspotTest.menu("Read article");
        final Fragment[] text = new Fragment[1];
        TestApp.idleUntil(() -> (text[0] = reader.getSupportFragmentManager().findFragmentByTag("ArticleFragment")) != null
                && text[0].getView() != null && page(text[0], "a2") != null, 10000);
        View root = text[0].getView();
        TextView title = (TextView) root.findViewById(R.id.title);
        View share = root.findViewById(R.id.share_button);
        assertEquals("Sixty stalls on the square", title.getText().toString());
        assertEquals("a1", share.getTag(R.id.share_article_id));
        assertEquals(1, share.getTag(R.id.share_page));

        // The article's page: its text in the web view, its two images in the strip above.
        ArticleWebFragment first = page(text[0], "a1");
        ShadowWebView web = shadowOf((WebView) first.getView().findViewById(R.id.webView));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("sixty stalls around the fountain"));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.gallery_holder).getVisibility());
        assertEquals(2, ((ViewPager) first.getView().findViewById(R.id.gallery_pager)).getAdapter().getCount());

        // Reading down hides the toolbar, scrolling back up brings it part way back.
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        first.onScrollChanged(0, true, true);
        first.onScrollChanged(300, false, true);
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.01f);
        first.onScrollChanged(280, false, true);
        assertEquals(20 - toolbar.getHeight(), toolbar.getTranslationY(), 0.01f);

        // A swipe to the next article: its title and share tags; the first one's zoom reaches it.
        ((ViewPager) root.findViewById(R.id.article_pages)).setCurrentItem(1);
        TestApp.idleUntil(() -> "Apples of the season".equals(title.getText().toString()), 5000);
        assertEquals("a2", share.getTag(R.id.share_article_id));
        assertEquals(2, share.getTag(R.id.share_page));
        ((ArticleWebFragment.JsBridge) web.getJavascriptInterface("JSInterface")).zoomHasBeenUpdated(1.5f);
        TestApp.idleUntil(() -> "javascript:ZoomManager.updateWithZoom(1.5);".equals(shadowOf((WebView) page(text[0], "a2")
                .getView().findViewById(R.id.webView)).getLastLoadedUrl()), 5000);

        share.performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("files/share/1003/2/article/a2"));
    }

    /** The article page of this article, once it has its view. */
    static ArticleWebFragment page(Fragment text, String articleId) {
        for (Fragment f : text.getChildFragmentManager().getFragments()) {
            if (f instanceof ArticleWebFragment && f.getView() != null && ((ArticleWebFragment) f).getArticle() != null
                    && articleId.equals(((ArticleWebFragment) f).getArticle().getId())) {
                return (ArticleWebFragment) f;
            }
        }
        return null;
    }
}

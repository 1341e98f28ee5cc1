/*
 * Opens issue 1003 in the reader, closes the start page and taps the article area. It then picks
 * "Open gallery" through HotspotTest.menu and waits for BaseGalleryFragment's view. The pager must
 * hold 2 images, and the pages tagged "i2" and "i1" must show their caption texts. Two taps on the
 * first page hide its caption and then show it again. The gallery's back button removes the
 * fragment.
 */
package com.valnomex.whitelabel.jobs;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** "Open gallery" shows the article's images with their captions; a tap hides and shows a caption; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void gallery() throws Exception {
        final ReaderActivity_ reader = OpenIssue.open("1003").get();
        OpenIssue.closeStartPage(reader);
        // This is the same page area HotspotTest taps for the article's menu.
        OpenIssue.area(reader, .1f, .1f, .8f, .3f).performClick();
        HotspotTest.menu("Open gallery");
        final Fragment[] gallery = new Fragment[1];
        // Both the fragment and its view must exist, because the pager is read from the view.
        TestApp.idleUntil(() -> (gallery[0] = reader.getSupportFragmentManager().findFragmentByTag("BaseGalleryFragment")) != null
                && gallery[0].getView() != null, 10000);
        ViewPager pager = (ViewPager) gallery[0].getView().findViewById(R.id.article_gallery_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Pages are found by their tags in the pager's view tree, not by position.
        View second = MainScreen.find(pager, v -> "i2".equals(v.getTag()));
        assertEquals("The fountain", ((TextView) second.findViewById(R.id.caption_title)).getText().toString());
        assertEquals("The fountain in the evening light.", ((TextView) second.findViewById(R.id.caption_description)).getText().toString());

        View first = MainScreen.find(pager, v -> "i1".equals(v.getTag()));
        View caption = first.findViewById(R.id.caption_holder);
        assertEquals("Stalls", ((TextView) first.findViewById(R.id.caption_title)).getText().toString());
        first.performClick();
        // The first tap makes the caption INVISIBLE, not GONE, and the second tap shows it again.
        MainScreen.idle(() -> caption.getVisibility() == View.INVISIBLE);
        first.performClick();
        MainScreen.idle(() -> caption.getVisibility() == View.VISIBLE);

        gallery[0].getView().findViewById(R.id.article_gallery_back).performClick();
        MainScreen.idle(() -> reader.getSupportFragmentManager().findFragmentByTag("BaseGalleryFragment") == null);
    }
}

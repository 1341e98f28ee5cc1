/*
 * Opens issue 1003 in the reader and stacks four overlays: the start web page that opens by
 * itself, the gallery and the article chosen from the first page's hotspot menu, and the contents
 * from the toc button. One back press each must close them newest first, which is checked by
 * fragment tag. Then, with the bars shown and the slider preview open, one back press closes only
 * the preview and the next one finishes the reader. It relies on ReadTest's tap, drag and idleFor,
 * and on MainScreen.find to locate views.
 */
package com.valnomex.whitelabel.jobs;

import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import unnamed.ArticleFragment;
import unnamed.BaseGalleryFragment;
import unnamed.TocListFragment;
import unnamed.WebFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In the reader, back closes the contents, the article, the gallery and the web page in that order, then a
 * press with the slider preview open closes only the preview, and the next one leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBackTest {

    @Test
    public void backInTheReader() throws Exception {
        MainActivity_ main = TestApp.startMain().get();
        ReaderActivity_ reader = ReadTest.open(main, IssueRow.button(main, R.id.issue_read_button, "1003")).get();
        FragmentManager fm = reader.getSupportFragmentManager();
        // The issue's start page (a web page) opens by itself; the article hotspot's menu opens gallery and article.
        TestApp.idleUntil(() -> reader.findViewById(R.id.toc_button) != null, 10000);
        // Gives the start page time to open before its fragment is looked for.
        ReadTest.idleFor(1000);
        assertTrue(open(fm, WebFragment.class));
        // Gallery before article, so the stack is web, gallery, article, contents, which is the
        // reverse of the order the loop below expects to close them.
        choose(reader, R.string.open_gallery);
        choose(reader, R.string.read_article);
        reader.findViewById(R.id.toc_button).performClick();
        ReadTest.idleFor(500);
        // Each pass checks that the overlay is there, presses back once, allows 500 ms for the
        // exit, and checks that it is gone; a press that closed two overlays would fail the next
        // pass's first check.
        for (Class<?> overlay : Arrays.asList(TocListFragment.class, ArticleFragment.class, BaseGalleryFragment.class, WebFragment.class)) {
            assertTrue(overlay.getSimpleName(), open(fm, overlay));
            reader.onBackPressed();
            ReadTest.idleFor(500);
            assertFalse(overlay.getSimpleName(), open(fm, overlay));
        }
        // None of the closed overlays came back after the last press.
        assertFalse(open(fm, WebFragment.class) || open(fm, BaseGalleryFragment.class) || open(fm, ArticleFragment.class));

        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        // The tap brings back the bars that hid after the first layout, so the slider can be
        // dragged and its preview shown.
        ReadTest.tap(pager);
        ReadTest.drag((SeekBar) reader.findViewById(R.id.slider), 2);
        reader.onBackPressed();
        ReadTest.idleFor(500);
        assertFalse(reader.isFinishing());
        assertFalse(reader.findViewById(R.id.slider_textView).isShown());
        // isFinishing turns true during onBackPressed itself, so no idling is needed first.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    /**
     * An overlay counts as open only if it was added with its class's simple name as the tag.
     */
    private static boolean open(FragmentManager fm, Class<?> overlay) {
        return fm.findFragmentByTag(overlay.getSimpleName()) != null;
    }

    /** A tap on the first page's article hotspot, then the menu item. */
    private static void choose(ReaderActivity_ reader, int item) {
        // The hotspot is matched by exact equality of its float[] tag, and only while it is shown.
        View area = MainScreen.find(reader.findViewById(R.id.view_pager), v -> v.getTag() instanceof float[]
                && Arrays.equals(new float[]{0.1f, 0.1f, 0.8f, 0.3f}, (float[]) v.getTag()) && v.isShown());
        area.performClick();
        // The hotspot click opens the menu as the newest dialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        String title = reader.getString(item);
        // The menu entry is found by the exact text of the string resource.
        MainScreen.find(menu.getWindow().getDecorView(), v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()))
                .performClick();
        ReadTest.idleFor(500);
    }
}

/*
 * Stacks three layers on the main screen: the enlarged cover of issue 1002, the pager on page 1
 * after "About", and the UrlWebViewFragment opened by the toolbar's search button. Each
 * onBackPressed must undo exactly one layer in that order. A fourth back on page 0, with nothing
 * left open, finishes the activity.
 */
package com.valnomex.whitelabel.jobs;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Back on the main screen closes an in-app page, then the enlarged cover, then goes to the first page, then leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainBackTest {

    @Test
    public void backUnwindsTheMainScreen() throws Exception {
        final MainActivity_ main = MainScreen.start();
        final View[] cover = new View[1];
        // Both the cover and the "About" text must exist before any taps.
        MainScreen.idle(() -> (cover[0] = MainScreen.issueView(main, R.id.cover_image, "1002")) != null
                && MainScreen.text(main, "About") != null);
        final View expanded = main.findViewById(R.id.expanded_cover);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_main);
        cover[0].performClick();
        MainScreen.text(main, "About").performClick();
        MainScreen.find(main, v -> v.getId() == R.id.button_toolbar_search).performClick();
        // "About" moved the pager to page 1, and search added the web fragment on top.
        MainScreen.idle(() -> pager.getCurrentItem() == 1 && main.getSupportFragmentManager()
                .findFragmentByTag("UrlWebViewFragment") != null);

        main.onBackPressed();
        MainScreen.idle(() -> main.getSupportFragmentManager().findFragmentByTag("UrlWebViewFragment") == null);
        // Closing the web page must leave the enlarged cover open.
        assertEquals(View.VISIBLE, expanded.getVisibility());
        main.onBackPressed();
        MainScreen.idle(() -> expanded.getVisibility() == View.GONE);
        // Closing the cover must not change the pager's page.
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // On page 1, back only moves to the first page and does not leave.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Only with page 0 showing and nothing open does back finish the activity.
        assertTrue(main.isFinishing());
    }
}

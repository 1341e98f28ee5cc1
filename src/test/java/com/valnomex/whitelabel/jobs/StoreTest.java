package com.valnomex.whitelabel.jobs;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;
import unnamed.CategoryPageFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The store page's rows from the server, pull to refresh, further pages of a lone category. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void storeRowsRefreshAndPaging() throws Exception {
        final MainActivity_ main = MainScreen.start();
        final RecyclerView rows = (RecyclerView) main.findViewById(R.id.store_recycler_view);
        // panel, banner, buttons, 2 x (category, a row of 2 issues)
        MainScreen.idle(() -> rows.getAdapter().getItemCount() == 9 && MainScreen.text(main, "Spring Harbour") != null);
        WebView panel = (WebView) MainScreen.find(main, v -> v instanceof WebView && v.isShown());
        assertTrue(shadowOf(panel).getLastLoadedUrl().endsWith("/files/web/panel.html"));
        assertTrue(panel.getMeasuredHeight() > 0); // its height follows its width
        assertTrue(((String) MainScreen.find(main, v -> v instanceof WrapContentDraweeView && v.getTag() instanceof String)
                .getTag()).endsWith("/files/web/offer.html"));
        for (String text : new String[]{"Subscribe", "Customer service", "About", "Offers", "Latest issues", "Summer Festival"}) {
            assertNotNull(text, MainScreen.text(main, text));
        }
        assertNotNull(MainScreen.issueView(main, R.id.cover_image, "1002"));

        // The server now has one category: a pull to refresh shows it whole, its next page comes when its last row shows.
        StubServer server = TestApp.server();
        JsonObject store = server.store();
        JsonArray categories = store.getAsJsonArray("categories");
        try {
            synchronized (server) {
                store.add("categories", new JsonArray());
                store.getAsJsonArray("categories").add(categories.get(1));
            }
            MainScreen.page(main, CategoryPageFragment.class).onRefresh();
            MainScreen.idle(() -> rows.getAdapter().getItemCount() >= 8 && MainScreen.text(main, "Latest issues") == null);
            rows.scrollToPosition(7);
            MainScreen.idle(() -> rows.getAdapter().getItemCount() == 10);
            rows.scrollToPosition(9);
            MainScreen.idle(() -> MainScreen.text(main, "May Edition") != null);
            assertNull(MainScreen.find(main, v -> v.getId() == R.id.category_more_button && v.isShown()));

            // The page's view made anew, the page kept: its rows stay and the paging goes on from where it was.
            CategoryPageFragment page = MainScreen.page(main, CategoryPageFragment.class);
            page.getFragmentManager().beginTransaction().detach(page).commitNow();
            page.getFragmentManager().beginTransaction().attach(page).commitNow();
            RecyclerView again = page.getView().findViewById(R.id.store_recycler_view);
            again.scrollToPosition(9);
            MainScreen.idle(() -> again.getChildCount() > 0 && MainScreen.text(main, "May Edition") != null);
            assertEquals(10, again.getAdapter().getItemCount());
            assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
            // It still follows the store: a pull to refresh, from the list's top, shows the category's first page again.
            again.scrollToPosition(0);
            page.onRefresh();
            MainScreen.idle(() -> again.getAdapter().getItemCount() == 8);
        } finally {
            synchronized (server) {
                store.add("categories", categories);
            }
        }
    }
}

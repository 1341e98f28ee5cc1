/*
 * Opens the archive category's grid from the store's "more" button and checks its title, paging,
 * pull-to-refresh and back. The store list must first reach its 9 rows, and scrolling to the last
 * one brings up the button tagged "archive". In the grid, the first page of 4 issues grows to 6
 * when its last row shows. A refresh after removing one issue id from the server's store JSON must
 * drop 1005. The server's original issues array is put back in finally.
 */
package com.valnomex.whitelabel.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;
import unnamed.CategoryFragment;
import unnamed.IssueAdapter;

import static org.junit.Assert.assertEquals;

/** "more" on a category opens its grid; its next page at the end; pull to refresh; back. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void categoryGridPagesRefreshesAndGoesBack() throws Exception {
        final MainActivity_ main = MainScreen.start();
        final RecyclerView rows = (RecyclerView) main.findViewById(R.id.store_recycler_view);
        // All 9 store rows must exist before scrolling to index 8, the row that holds the
        // archive's "more" button.
        MainScreen.idle(() -> rows.getAdapter().getItemCount() == 9);
        rows.scrollToPosition(8);
        final View[] more = new View[1];
        // The tag "archive" picks this category's button among any others that are shown.
        MainScreen.idle(() -> (more[0] = MainScreen.find(main, v -> v.getId() == R.id.category_more_button
                && v.isShown() && "archive".equals(v.getTag()))) != null);
        more[0].performClick();
        final CategoryFragment[] category = new CategoryFragment[1];
        // Waits until the fragment tagged "CategoryFragment" is added and visible.
        MainScreen.idle(() -> (category[0] = (CategoryFragment) main.getSupportFragmentManager()
                .findFragmentByTag("CategoryFragment")) != null && category[0].isVisible());
        View screen = category[0].getView();
        assertEquals("Archive", ((TextView) screen.findViewById(R.id.category_title)).getText().toString());
        final RecyclerView grid = screen.findViewById(R.id.gallery_recycler_view);
        final IssueAdapter issues = (IssueAdapter) grid.getAdapter();
        // The store's first page (4 issues), then the next one (2) when the last row shows.
        grid.scrollToPosition(3);
        // Index 3 is the last issue of the first page. Showing it triggers the next page, which
        // brings the count from 4 to 6.
        MainScreen.idle(() -> issues.getItemCount() == 6);
        grid.scrollToPosition(5);
        MainScreen.idle(() -> MainScreen.text(main, "May Edition") != null);

        // A pull to refresh loads the first page anew (the server has dropped 1005 meanwhile).
        grid.scrollToPosition(0);
        StubServer server = TestApp.server();
        // This is the second category of the server's store JSON, the one this test edits.
        JsonObject archive = server.store().getAsJsonArray("categories").get(1).getAsJsonObject();
        JsonArray ids = archive.getAsJsonArray("issues");
        try {
            synchronized (server) {
                // The array is replaced by a deep copy before the removal, so the original ids
                // array stays whole and can be put back in finally.
                archive.add("issues", ids.deepCopy());
                archive.getAsJsonArray("issues").remove(1);
            }
            category[0].onRefresh();
            // Requiring a non-empty list keeps the check from passing while the refresh has
            // cleared the grid.
            MainScreen.idle(() -> issues.findIssue("1005") == null && issues.getItemCount() > 0);
            // With the second id removed, 1006 moves up to index 1.
            assertEquals("1006", issues.getIssues().get(1).getId());
        } finally {
            synchronized (server) {
                archive.add("issues", ids);
            }
        }
        screen.findViewById(R.id.back_button).performClick();
        // Back must remove the category fragment and show the store list again.
        MainScreen.idle(() -> main.getSupportFragmentManager().findFragmentByTag("CategoryFragment") == null && rows.isShown());
    }
}

/*
 * Checks that a category grid asks again for a next page the server refused. It waits for the
 * "archive" category and keeps its next-page URL, then empties the stub server's categories while
 * holding the server's monitor. Inside that lock it opens the grid through
 * onCategoryMoreButtonClicked and scrolls to the last row to start paging. After the lock is
 * released it checks the grid's state, restores the categories, and rebinds the rows to trigger
 * the retry.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.jobs.MainScreen;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.*;

/** A category grid's paging: a page the server refuses is asked for again on the next bind of the last row. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPagingTest {

    @Test
    public void refusedPageIsRetried() throws Exception {
        final MainActivity_ main = MainScreen.start();
        MainScreen.idle(() -> CategoryStore.getInstance().getCategory("archive") != null);
        StubServer server = TestApp.server();
        JsonObject store = server.store();
        JsonArray categories = store.getAsJsonArray("categories");
        // Holds the grid so the idle lambdas can assign it.
        final CategoryFragment[] grid = new CategoryFragment[1];
        // Read before the categories are emptied, while the store still has the archive's next
        // page.
        final String page2 = CategoryStore.getInstance().getCategory("archive").getNextUrl();
        try {
            synchronized (server) {
                // Held while the grid asks for its next page; then the server has no such category.
                store.add("categories", new JsonArray());
                View more = new View(main);
                more.setTag("archive");
                main.onCategoryMoreButtonClicked(more);
                MainScreen.idle(() -> (grid[0] = (CategoryFragment) main.getSupportFragmentManager()
                        .findFragmentByTag("CategoryFragment")) != null && grid[0].getView() != null);
                grid[0].recyclerView.scrollToPosition(3);
                // The grid clears nextUrl when it asks for a page, so null here means the request
                // has been sent.
                MainScreen.idle(() -> grid[0].nextUrl == null);
            }
            // Once the server refuses, the grid puts page2 back as its next URL. It still has only
            // its first four items and has stopped the refresh spinner.
            MainScreen.idle(() -> page2.equals(grid[0].nextUrl));
            assertEquals(4, grid[0].recyclerView.getAdapter().getItemCount());
            assertFalse(grid[0].refreshLayout.isRefreshing());
        } finally {
            synchronized (server) {
                // Restored in finally so that a failed assertion does not leave the shared stub
                // server without categories.
                store.add("categories", categories);
            }
        }
        final RecyclerView rows = grid[0].recyclerView;
        // Rebinding every row binds the last one again, which asks for page2 a second time. This
        // time it succeeds, bringing 4 items to 6.
        rows.getAdapter().notifyDataSetChanged();
        MainScreen.idle(() -> rows.getAdapter().getItemCount() == 6);
    }
}

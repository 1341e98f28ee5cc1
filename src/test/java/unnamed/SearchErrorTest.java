/*
 * Drives the search page inside MainActivity_. A first search against the server fills the
 * results; then, with the server address property aimed at a closed port, a second search must
 * fail without losing them. The test expects the field to be disabled while the search runs and
 * enabled again once the failure is handled. It also expects the refresh indicator off and the
 * single earlier result, id 1002, still listed and kept in lastResults.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.jobs.MainScreen;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** A search without a connection ends its loading and leaves the last results. */
@RunWith(RobolectricTestRunner.class)
public class SearchErrorTest {

    @Test
    public void failedSearchKeepsTheLastResults() throws Exception {
        final MainActivity_ main = MainScreen.start();
        MainScreen.idle(() -> MainScreen.page(main, SearchPageFragment.class) != null
                && MainScreen.page(main, SearchPageFragment.class).getView() != null);
        final SearchPageFragment search = MainScreen.page(main, SearchPageFragment.class);
        final EditText field = search.searchField;
        final RecyclerView results = search.recyclerView;
        field.setText("Summer");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idleUntil(() -> results.getAdapter().getItemCount() == 1, 20000);

        String server = System.getProperty("valnomex.server");
        System.setProperty("valnomex.server", "http://127.0.0.1:1/api/v11/");
        try {
            field.setText("Winter");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Checked right after the action, without idling, so the field is expected to be
            // disabled synchronously when a search starts.
            assertFalse(field.isEnabled());
            TestApp.idleUntil(field::isEnabled, 20000);
        } finally {
            System.setProperty("valnomex.server", server);
        }
        assertFalse(search.refreshLayout.isRefreshing());
        assertEquals(1, results.getAdapter().getItemCount());
        assertNotNull(((SearchResultsAdapter) results.getAdapter()).findResult("1002"));
        assertEquals(1, search.lastResults.length);
    }
}

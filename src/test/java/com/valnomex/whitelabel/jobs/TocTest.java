/*
 * Opens issue "1003" in the reader from the main screen, taps the contents button and waits for
 * the sticky list to get its adapter. It then rebuilds what the list shows as one string, so a
 * single assertion covers both the grouping and the order. Finally it taps a row and checks that
 * the reader's pager moved and the contents fragment was removed.
 */
package com.valnomex.whitelabel.jobs;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import unnamed.Article;
import unnamed.TocListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The reader's contents list, its articles grouped under their categories in order; a tap goes to the page. */
@RunWith(RobolectricTestRunner.class)
public class TocTest {

    @Test
    public void tableOfContents() throws Exception {
        MainActivity_ main = TestApp.startMain().get();
        ReaderActivity_ reader = ReadTest.open(main, IssueRow.button(main, R.id.issue_read_button, "1003")).get();
        TestApp.idleUntil(() -> reader.findViewById(R.id.toc_button) != null, 10000);
        reader.findViewById(R.id.toc_button).performClick();
        // A one-element array lets the lambda below store the list it finds, since a lambda cannot
        // assign a local variable.
        final StickyListHeadersListView[] list = new StickyListHeadersListView[1];
        TestApp.idleUntil(() -> (list[0] = (StickyListHeadersListView) reader.findViewById(R.id.sticky_list)) != null
                && list[0].getAdapter() != null, 10000);

        StickyListHeadersAdapter toc = list[0].getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < toc.getCount(); i++) {
            // A header is written at the first row and wherever the header id changes. For
            // example, rows 0 and 1 share the "News" id, so "[News]" appears once, before both
            // titles.
            if (i == 0 || toc.getHeaderId(i) != toc.getHeaderId(i - 1)) {
                // Passing null as the convert view makes the adapter build a new header view for
                // each row.
                shown.append('[').append(((TextView) toc.getHeaderView(i, null, list[0]).findViewById(R.id.text)).getText()).append("] ");
            }
            shown.append(((TextView) toc.getView(i, null, list[0]).findViewById(R.id.title)).getText()).append("; ");
        }
        assertEquals("[News] Sixty stalls on the square; Brass band on the stage; [Food] Apples of the season; "
                + "[Guide] Where to park; ", shown.toString());

        // A tap on "Brass band on the stage" (page 3) closes the list and turns the reader there.
        ListView rows = list[0].getWrappedList();
        // Row 1 is the second article under "News".
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Its item is article "a3", which the test ties to page 3.
        assertEquals("a3", ((Article) toc.getItem(1)).getId());
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        // The pager index is zero-based, so page 3 is index 2. The list has closed once no
        // fragment is found under TocListFragment's simple class name.
        TestApp.idleUntil(() -> pager.getCurrentItem() == 2
                && reader.getSupportFragmentManager().findFragmentByTag(TocListFragment.class.getSimpleName()) == null, 10000);
        assertNull(reader.findViewById(R.id.sticky_list));
    }
}

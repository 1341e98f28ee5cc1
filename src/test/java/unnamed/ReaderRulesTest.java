/*
 * Builds Issue objects from compact JSON and checks two reader adapters under Robolectric by
 * printing their rows as strings. ReaderPagerAdapter's fragments are read back through their
 * arguments, to show which pages each pager item holds and whether it carries dynamic content. The
 * table of contents adapter is rendered row by row, with a bracketed header each time the header
 * id changes, to show article order and category headers. GSON and issue() are also used by
 * IssueRulesTest.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.issue.model.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The pager's items (single pages, spreads, their dynamic content) and the table of contents' order and headers. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    static Issue issue(int pages, String articles) {
        StringBuilder json = new StringBuilder("{pages:[");
        for (int n = 1; n <= pages; n++) {
            // Page n gets the thumbnail "t" plus n. JsonParser.parseString is lenient, which is
            // why unquoted names and single quotes are accepted.
            json.append(n > 1 ? "," : "").append("{page_number:").append(n).append(",thumbnail:'t").append(n).append("'}");
        }
        Issue issue = new Issue("9", "Nine");
        issue.applyIssue(JsonParser.parseString(json.append("]}").toString()).getAsJsonObject(), GSON);
        issue.applyArticles(JsonParser.parseString(articles).getAsJsonObject(), GSON);
        return issue;
    }

    /** Each item as "first-second" page numbers (0: none), "*" where the first page has dynamic content. */
    private static String items(ReaderPagerAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment f = adapter.getItem(i);
            Page first = f.getArguments().getParcelable("page"), second = f.getArguments().getParcelable("secondPage");
            out.append(first == null ? 0 : first.getPageNumber()).append('-').append(second == null ? 0 : second.getPageNumber())
                    .append(f.getArguments().getParcelableArray("dynamicContent") != null ? "* " : " ");
        }
        return out.toString().trim();
    }

    @Test
    public void pagerItems() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReaderFragment reader = new ReaderFragment();
        // commitNow attaches the fragment at once, before the adapters are built from it.
        activity.getSupportFragmentManager().beginTransaction().add(reader, "reader").commitNow();
        String content = "{dynamic_content:[{type:'web',name:'Map',url:'u',page:4}]}";
        // With true, each page is its own item. With false, the first item has no left page and
        // page 1 on the right, then pages pair up 2-3 and 4-5, and an odd last page stands alone.
        // The content's page 4 puts the star on the item whose first page is 4.
        assertEquals("1-0 2-0 3-0 4-0*", items(new ReaderPagerAdapter(reader, issue(4, content), true)));
        assertEquals("0-1 2-3 4-0*", items(new ReaderPagerAdapter(reader, issue(4, content), false)));
        assertEquals("0-1 2-3 4-5*", items(new ReaderPagerAdapter(reader, issue(5, content), false)));
    }

    @Test
    public void tocOrderAndHeaders() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String articles = "{articles:[{id:'a',title:'A',page_number:1,position:1},{id:'b',title:'B',page_number:2,position:0},"
                + "{id:'c',title:'C',page_number:3,position:0}]";
        // Categories are expected in the order of their order field, not their JSON order, so News
        // comes before Sport. Inside News, b (position 0) comes before a (position 1).
        assertEquals("[News] B A [Sport] C", toc(activity, issue(3, articles
                + ",categories:[{id:'2',title:'Sport',order:2,article_ids:['c']},{id:'1',title:'News',order:1,article_ids:['a','b']}]}")));
        // Without categories, all articles sit under one uncategorized header. The expected B C A
        // fits position first, then page number: b (0, page 2), c (0, page 3), a (1, page 1).
        assertEquals("[" + activity.getString(R.string.reader_uncategorized) + "] B C A", toc(activity, issue(3, articles + "}")));
    }

    private static String toc(FragmentActivity activity, Issue issue) {
        TocAdapter toc = ReaderTocAdapter.create(activity).setIssue(issue);
        FrameLayout parent = new FrameLayout(activity);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < toc.getCount(); i++) {
            // A header is printed for the first row and wherever a row's header id differs from
            // the row before.
            if (i == 0 || toc.getHeaderId(i) != toc.getHeaderId(i - 1)) {
                out.append('[').append(((TextView) toc.getHeaderView(i, null, parent)).getText()).append("] ");
            }
            View row = toc.getView(i, null, parent);
            out.append(((TextView) row.findViewById(R.id.title)).getText()).append(' ');
        }
        return out.toString().trim();
    }
}

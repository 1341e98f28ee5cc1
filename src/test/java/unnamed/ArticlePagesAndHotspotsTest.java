/*
 * Two tests of reader internals. The first calls indexPages directly on a ReaderFragment that is
 * never attached, with a four-page PageIndex, and checks the grouping and order of the hotspots
 * per page. The second hosts a ViewPager inside a bare FragmentActivity, fills it through
 * ArticlePagerAdapter with three articles, and reads back the last URL each page's WebView loaded.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.reader.helpers.PageIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The reader's hotspot groups (ReaderFragment.indexPages, Hotspot.OrderComparator) and the article pager's cache and zoom. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePagesAndHotspotsTest {

    /**
     * The anonymous TypeToken subclass keeps the generic List<Hotspot> type for Gson. Gson's
     * string parsing is lenient, so the unquoted keys and single-quoted values in these tests are
     * accepted.
     */
    private static List<Hotspot> hotspots(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Hotspot>>() { }.getType());
    }

    /**
     * Renders each hotspot as "x,y wxh", so expected orders can be written as plain strings.
     */
    private static List<String> areas(List<Hotspot> group) {
        List<String> out = new ArrayList<>();
        for (Hotspot h : group) {
            out.add(h.getX() + "," + h.getY() + " " + h.getWidth() + "x" + h.getHeight());
        }
        return out;
    }

    @Test
    public void hotspotsGroupedByPageInReadingOrder() {
        ReaderFragment reader = new ReaderFragment();
        reader.pageIndex = new PageIndex(0, 3);
        // Order traced for page 1: the three hotspots at y 0.1 come first, with the two at 0.1,0.1
        // ordered 0.8x0.3 before 0.1x0.1 and then 0.6,0.1. The hotspot at y 0.5 comes next and the
        // one at y 0.6 comes last.
        reader.indexPages(hotspots("[{page:1,x:0.5,y:0.5,width:0.2,height:0.2},{page:1,x:0.1,y:0.6,width:0.3,height:0.1},"
                + "{page:2,x:0.1,y:0.1,width:0.2,height:0.2},{page:1,x:0.1,y:0.1,width:0.1,height:0.1},"
                + "{page:1,x:0.1,y:0.1,width:0.8,height:0.3},{page:1,x:0.6,y:0.1,width:0.2,height:0.2}]"));
        // Top to bottom, left to right; of two at one point the larger first, so the smaller lies over it.
        assertEquals(Arrays.asList("0.1,0.1 0.8x0.3", "0.1,0.1 0.1x0.1", "0.6,0.1 0.2x0.2", "0.5,0.5 0.2x0.2", "0.1,0.6 0.3x0.1"),
                areas(reader.getPageGroup(1)));
        assertEquals(1, reader.getPageGroup(2).size());
        // A page with no hotspots has no group at all, rather than an empty one.
        assertNull(reader.getPageGroup(3));
        // An empty or missing list keeps the groups; a new list replaces them all.
        reader.indexPages(Collections.<Hotspot>emptyList());
        reader.indexPages(null);
        // Page 1 still has all five, so neither the empty list nor null cleared the groups.
        assertEquals(5, reader.getPageGroup(1).size());
        reader.indexPages(hotspots("[{page:3,x:0.1,y:0.1,width:0.2,height:0.2}]"));
        // Replacing the list drops page 1's group as well.
        assertNull(reader.getPageGroup(1));
        assertEquals(1, reader.getPageGroup(3).size());
    }

    @Test
    public void articlePagesCachedAndZoomPassedToTheOthers() {
        // setup() takes the activity through create, start and resume, so the fragment manager can
        // commit the pager's pages.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id before its adapter adds fragments into it.
        pager.setId(R.id.article_pages);
        activity.setContentView(pager);
        List<Article> articles = new Gson().fromJson("[{id:a1,html:'<p>1</p>'},{id:a2,html:'<p>2</p>'},{id:a3,html:'<p>3</p>'}]",
                new TypeToken<List<Article>>() { }.getType());
        ArticlePagerAdapter adapter = new ArticlePagerAdapter(activity, new ArticleFragment(), activity.getSupportFragmentManager(), articles);
        pager.setAdapter(adapter);
        // Runs the pending fragment transactions, so the pages' views exist before url() reads
        // them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ArticleWebFragment first = adapter.getArticleFragment(0), second = adapter.getArticleFragment(1);
        // getArticleFragment returns the instance the adapter built, not a copy.
        assertSame(first, adapter.getItem(0));

        String firstUrl = url(first);
        // "a1" is the page that set the zoom, so only the others get updateWithZoom and page a1's
        // URL stays as it was.
        adapter.updateFragments("a1", 1.5f);
        assertEquals("javascript:ZoomManager.updateWithZoom(1.5);", url(second));
        assertEquals(firstUrl, url(first));
        // NaN tells the others to call update() with no zoom. The source page, "a2", keeps the
        // call it had before.
        adapter.updateFragments("a2", Float.NaN);
        assertEquals("javascript:ZoomManager.update();", url(first));
        assertEquals("javascript:ZoomManager.updateWithZoom(1.5);", url(second));

        // A page the pager let go of is built anew.
        pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(first, adapter.getArticleFragment(0));
    }

    /**
     * The shadow records javascript: URLs as loads, so this returns the last zoom call a page
     * received.
     */
    private static String url(ArticleWebFragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }
}

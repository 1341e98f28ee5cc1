package unnamed;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The reading times GoogleAnalyticsManager sends (and when), and the page titles it finds. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsManagerTest {

    /** A stopwatch the test sets. */
    static class Watch extends Stopwatch {
        long elapsed;
        @Override public void start() { elapsed = 0; }
        @Override public long getElapsed() { return elapsed; }
    }

    private final Watch page = new Watch(), article = new Watch(), magazine = new Watch();
    private GoogleAnalyticsManager ga;
    private final String tracker = "UA-GAM-" + System.nanoTime();
    private int seen;

    @Before
    public void setUp() throws Exception {
        SettingsManager.getInstance().getPreferences().edit().putString("previous_successful_settings",
                "{\"app_tracker_id\":\"" + tracker + "\",\"global_tracker_id\":\"" + tracker + "-g\"}").commit();
        SettingsManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        ga = GoogleAnalyticsManager.getInstance();
        Watch[] watches = {page, article, magazine};
        for (String name : new String[]{"pageTimer", "articleTimer", "magazineTimer"}) {
            Field f = GoogleAnalyticsManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(ga, watches[name.charAt(0) == 'p' ? 0 : name.charAt(0) == 'a' ? 1 : 2]);
        }
        // Articles on pages 1 and 3 (one-based, as the server gives them).
        Issue issue = new Issue("9", "Mag");
        issue.applyArticles(JsonParser.parseString("{\"articles\":[{\"id\":\"a1\",\"page_title\":\"News\",\"page_number\":1},"
                + "{\"id\":\"a2\",\"page_title\":\"Food\",\"page_number\":3}]}").getAsJsonObject(), new Gson());
        ga.onMagazineOpened(issue);
        seen = Tracker.getSentHits(tracker).size();
    }

    /** The hits since the last call, as "category|variable or action|label|value". */
    private List<String> hits() {
        List<Map<String, String>> all = Tracker.getSentHits(tracker);
        List<String> out = new ArrayList<>();
        for (Map<String, String> h : all.subList(seen, all.size())) {
            out.add(h.containsKey("&utc") ? h.get("&utc") + "|" + h.get("&utl") + "|" + h.get("&utt")
                    : h.get("&ec") + "|" + h.get("&ea") + "|" + h.get("&el"));
        }
        seen = all.size();
        return out;
    }

    /** The timers at these times, a turn to page index (zero-based; -1: leaving the magazine). */
    private void turnTo(int index, long pageMs, long articleMs, long magazineMs) {
        page.elapsed = pageMs;
        article.elapsed = articleMs;
        magazine.elapsed = magazineMs;
        if (index < 0) {
            ga.onPause();
        } else {
            ga.setCurrentPage(index);
        }
    }

    @Test
    public void timesWithinTheirWindows() {
        turnTo(0, 5000, 5000, 0);  // the first page has nothing to report
        turnTo(1, 1499, 5000, 0);  // page 2 is still the article of page 1
        turnTo(2, 1500, 1999, 0);  // page 3 starts "Food"
        assertEquals(Arrays.asList("Page Time|1|1500"), hits());
        turnTo(2, 9000, 9000, 0);  // the same page again: nothing
        turnTo(0, 3600001, 2000, 0);
        assertEquals(Arrays.asList("Article Time|Food|2000"), hits());
        turnTo(-1, 3600000, 72000001, 2999);
        assertEquals(Arrays.asList("Page Time|0|3600000"), hits());
        turnTo(-1, 1499, 72000000, 3000);
        assertEquals(Arrays.asList("Article Time|News|72000000", "Magazine Time|Mag|3000"), hits());
        turnTo(-1, 0, 0, 14400001);
        assertEquals(Arrays.asList(), hits());
        // Both trackers of the settings get each hit.
        assertEquals(Tracker.getSentHits(tracker), Tracker.getSentHits(tracker + "-g"));
        // A second magazine opened at the page the first was left on: that page is timed as its first.
        ga.onMagazineOpened(new Issue("10", "Other"));
        hits();
        turnTo(0, 0, 0, 0);
        turnTo(1, 2000, 0, 0);
        assertEquals(Arrays.asList("Page Time|0|2000"), hits());
    }

    @Test
    public void hotspotLabelsCarryThePageTitle() {
        ga.trackHotspot(new Gson().fromJson("{\"page\":4}", Hotspot.class), "Movie", "http://m");
        ga.trackHotspot(new Gson().fromJson("{\"page\":2}", Hotspot.class), "Internal", null);
        assertEquals(Arrays.asList("Hotspot|Movie|Mag, Food, Page: 4 - http://m", "Hotspot|Internal|Mag, News, Page: 2"), hits());
        // Without articles no title is found.
        ga.setPageTitles(new ArrayList<Article>());
        ga.trackHotspot(new Gson().fromJson("{\"page\":4}", Hotspot.class), "External", "");
        assertEquals(Arrays.asList("Hotspot|External|Mag, Page: 4"), hits());
    }
}

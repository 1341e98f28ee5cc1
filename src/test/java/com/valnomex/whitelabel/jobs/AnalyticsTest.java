/*
 * Reads issue 1003 in the reader and checks the hits recorded for two tracker ids. Only hits sent
 * after the counts taken at the start are counted. Each hit is flattened to a
 * "type|category|action|label" string, using the timing fields for timings, and matched by exact
 * text or by prefix and suffix. The timings depend on wall-clock waits measured from the moment
 * the issue was opened.
 */
package com.valnomex.whitelabel.jobs;

import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Opening issue 1003, reading page 1 a while, turning to page 2, tapping its movie and leaving
 * sends the magazine, page, article, hotspot and magazine-time hits to both trackers of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void readingHits() throws Exception {
        String[] trackers = {"UA-11111111-1", "UA-22222222-1"};
        // These counts skip hits left over from earlier tests in the same process, through the
        // subList below.
        int[] before = {Tracker.getSentHits(trackers[0]).size(), Tracker.getSentHits(trackers[1]).size()};
        ActivityController<ReaderActivity_> controller = OpenIssue.open("1003");
        final long opened = System.currentTimeMillis();
        ReaderActivity_ reader = controller.get();
        OpenIssue.closeStartPage(reader);
        OpenIssue.area(reader, .1f, .6f, .4f, .2f);
        // Page 1 stays on screen until more than 2.1 seconds of wall time have passed since
        // opening.
        TestApp.idleUntil(() -> System.currentTimeMillis() - opened > 2100, 10000);
        OpenIssue.pages(reader).setCurrentItem(1);
        // The test expects this tap on page 2 to produce the Movie hotspot event checked below.
        OpenIssue.area(reader, .1f, .1f, .6f, .3f).performClick();
        TestApp.idleUntil(() -> System.currentTimeMillis() - opened > 3100, 10000);
        // Leaves the hotspot's WebFragment and then the reader; destroying the controller ends the
        // session whose Magazine Time timing is checked below.
        OpenIssue.back(reader, "WebFragment");
        reader.onBackPressed();
        controller.pause().stop().destroy();

        for (int i = 0; i < 2; i++) {
            List<String> hits = new ArrayList<>();
            for (Map<String, String> h : Tracker.getSentHits(trackers[i]).subList(before[i], Tracker.getSentHits(trackers[i]).size())) {
                // "&t" is the hit type; events carry &ec/&ea/&el and timings &utc/&utv/&utl,
                // giving strings such as "timing|Page Time|Autumn Market|0".
                hits.add(h.get("&t") + "|" + (h.containsKey("&ec") ? h.get("&ec") + "|" + h.get("&ea") + "|" + h.get("&el")
                        : h.get("&utc") + "|" + h.get("&utv") + "|" + h.get("&utl")));
            }
            String all = hits.toString();
            assertTrue(all, hits.contains("event|Magazine Opened|Name|Autumn Market"));
            assertTrue(all, hits.contains("timing|Page Time|Autumn Market|0"));
            assertTrue(all, hits.contains("timing|Article Time|Autumn Market|News"));
            // Only the start and end of the label are fixed, because the host and port in the
            // movie URL between them come from the server address.
            assertTrue(all, hits.stream().anyMatch(h -> h.startsWith("event|Hotspot|Movie|Autumn Market, Food, Page: 2 - http")
                    && h.endsWith("files/movie/market.html")));
            assertTrue(all, hits.contains("timing|Magazine Time|Autumn Market|Autumn Market"));
        }
    }
}

/*
 * Checks that a tap on the store's banner sends one header-tap hit to the app's tracker and shows
 * a question without starting anything. Only after the positive answer does a VIEW intent start
 * for the banner's link. headerTaps is read before and after the tap, so hits sent while the
 * screen started are not counted.
 */
package com.valnomex.whitelabel.jobs;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the banner is counted, asks, then opens the banner's link in the browser. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * Counts only event hits whose category (&ec) is "Header Tapped" and whose action (&ea) is
     * "Tapped". Every other hit sent to this tracker is left out.
     */
    private static long headerTaps() {
        return Tracker.getSentHits("UA-11111111-1").stream()
                .filter(hit -> "Header Tapped".equals(hit.get("&ec")) && "Tapped".equals(hit.get("&ea"))).count();
    }

    @Test
    public void bannerTapAsksThenOpensTheBrowser() throws Exception {
        final MainActivity_ main = MainScreen.start();
        // A one-element array lets the lambda given to idle hand the found view out, because a
        // lambda can only capture effectively final locals.
        final View[] banner = new View[1];
        // The banner is the first shown WrapContentDraweeView whose tag is a String. idle retries
        // until layout has produced it.
        MainScreen.idle(() -> (banner[0] = MainScreen.find(main, v -> v instanceof WrapContentDraweeView
                && v.isShown() && v.getTag() instanceof String)) != null);
        long before = headerTaps();

        banner[0].performClick();
        assertEquals(before + 1, headerTaps());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // getNextStartedActivity removes the intent it returns, so an empty queue here proves the
        // link waits for the answer and leaves the queue clear for the browser intent.
        assertNull(shadowOf(main).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued, so the next line can still take it.
        MainScreen.idle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the end of the address is compared, not the full address.
        assertTrue(browser.getDataString().endsWith("/files/web/offer.html"));
    }
}

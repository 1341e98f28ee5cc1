/*
 * Checks the enlarged-cover overlay. expanded_cover starts GONE. A tap on unowned issue 1002's
 * cover animates until back_fade is fully opaque and the enlarged cover is visible at scale 1. A
 * tap on the enlarged cover hides both views again.
 */
package com.valnomex.whitelabel.jobs;

import android.view.View;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** A tap on an unowned issue's cover enlarges it; a tap on the enlarged cover closes it. */
@RunWith(RobolectricTestRunner.class)
public class CoverPreviewTest {

    @Test
    public void coverEnlargesAndCloses() throws Exception {
        final MainActivity_ main = MainScreen.start();
        final View[] cover = new View[1];
        MainScreen.idle(() -> (cover[0] = MainScreen.issueView(main, R.id.cover_image, "1002")) != null);
        final View expanded = main.findViewById(R.id.expanded_cover);
        final View fade = main.findViewById(R.id.back_fade);
        assertEquals(View.GONE, expanded.getVisibility());

        cover[0].performClick();
        // Full alpha on the fade marks the end of the opening animation. idle moves the clock on
        // so that animation can run.
        MainScreen.idle(() -> fade.getAlpha() == 1f);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(1f, expanded.getScaleX(), 0.001f);

        expanded.performClick();
        MainScreen.idle(() -> expanded.getVisibility() == View.GONE && fade.getVisibility() == View.GONE);
    }
}

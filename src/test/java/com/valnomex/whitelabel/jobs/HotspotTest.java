package com.valnomex.whitelabel.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each hotspot type on the owned issue 1003 does what ReaderActivity.openItem says. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    @Test
    public void hotspots() throws Exception {
        final ReaderActivity_ reader = OpenIssue.open("1003").get();
        final FragmentManager fm = reader.getSupportFragmentManager();
        OpenIssue.closeStartPage(reader);
        assertNotNull(reader.findViewById(R.id.hotspot_button)); // the settings turn hotspots on

        // Page 1: the web link opens the in-app web page; its browser button asks with the address as given; back closes it.
        OpenIssue.area(reader, .1f, .6f, .4f, .2f).performClick();
        String link = webPage(reader);
        assertTrue(link.endsWith("files/web/market.html?from=Reader"));
        reader.findViewById(R.id.external_button).performClick();
        assertTrue(PushTest.texts(ShadowDialog.getLatestDialog()).startsWith(link + "|"));
        ShadowDialog.getLatestDialog().dismiss();
        OpenIssue.back(reader, "WebFragment");

        // The article offers text mode, its gallery and cancel; each choice opens its screen.
        OpenIssue.area(reader, .1f, .1f, .8f, .3f).performClick();
        assertEquals(Arrays.asList("Read article", "Open gallery", "Cancel"), menu(null));
        menu("Read article");
        TestApp.idleUntil(() -> fm.findFragmentByTag("ArticleFragment") != null, 5000);
        OpenIssue.back(reader, "ArticleFragment");
        OpenIssue.area(reader, .1f, .1f, .8f, .3f).performClick();
        menu("Open gallery");
        TestApp.idleUntil(() -> fm.findFragmentByTag("BaseGalleryFragment") != null, 5000);
        OpenIssue.back(reader, "BaseGalleryFragment");

        // Page 2: the movie opens in the in-app web page (no player app here); mailto starts a mail.
        OpenIssue.area(reader, .1f, .1f, .6f, .3f).performClick();
        assertTrue(webPage(reader).endsWith("files/movie/market.html"));
        OpenIssue.back(reader, "WebFragment");
        OpenIssue.area(reader, .1f, .7f, .4f, .1f).performClick();
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"editor@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Autumn Market", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Page 3: the jump goes to the page its url names (zero-based 3).
        OpenIssue.pages(reader).setCurrentItem(2);
        OpenIssue.area(reader, .6f, .8f, .3f, .1f).performClick();
        TestApp.idleUntil(() -> OpenIssue.pages(reader).getCurrentItem() == 3, 5000);
    }

    /** The url the in-app web page loaded, once it shows. */
    static String webPage(ReaderActivity_ reader) {
        final String[] url = new String[1];
        TestApp.idleUntil(() -> {
            android.support.v4.app.Fragment web = reader.getSupportFragmentManager().findFragmentByTag("WebFragment");
            View view = web == null || web.getView() == null ? null : MainScreen.find(web.getView(), v -> v instanceof WebView);
            return view != null && (url[0] = shadowOf((WebView) view).getLastLoadedUrl()) != null;
        }, 10000);
        return url[0];
    }

    /** Taps the open menu's row with this text; with null, lists the rows. */
    static List<String> menu(String choice) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        MainScreen.find(dialog.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isClickable()) {
                rows.add(((TextView) v).getText().toString());
                if (((TextView) v).getText().toString().equals(choice)) {
                    v.performClick();
                }
            }
            return false;
        });
        return rows;
    }
}

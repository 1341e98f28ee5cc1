package com.valnomex.whitelabel.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the app started as a user starts it, an issue opened from its row's read button. */
final class OpenIssue {

    private OpenIssue() {
    }

    static ActivityController<ReaderActivity_> open(String issueId) throws Exception {
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                started(TestApp.startSplash().get(), MainActivity_.class)).setup().get();
        final View[] read = new View[1];
        // The store shows the first issues of a category; "More" on the first one lists them all.
        TestApp.idleUntil(() -> (read[0] = MainScreen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.category_more_button
                && v.isShown())) != null, 30000);
        read[0].performClick();
        TestApp.idleUntil(() -> (read[0] = MainScreen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.issue_read_button
                && v.isShown() && v.getTag(R.id.magazine_object) instanceof Magazine
                && issueId.equals(((Magazine) v.getTag(R.id.magazine_object)).getId()))) != null, 30000);
        read[0].performClick();
        return Robolectric.buildActivity(ReaderActivity_.class, started(main, ReaderActivity_.class)).setup();
    }

    /** The start of this activity from that one; other starts (a permission request) are passed over. */
    static Intent started(Activity from, Class<?> activity) {
        final Intent[] found = new Intent[1];
        TestApp.idleUntil(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** The issue's start page opens over the reader half a second in; back closes it. */
    static void closeStartPage(FragmentActivity reader) throws InterruptedException {
        MainScreen.idle(() -> reader.getSupportFragmentManager().findFragmentByTag("WebFragment") != null);
        back(reader, "WebFragment");
    }

    /** Back, and the overlay with this tag gone once its exit animation ran. */
    static void back(FragmentActivity reader, String tag) throws InterruptedException {
        reader.onBackPressed();
        MainScreen.idle(() -> reader.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** The page area (hotspot) at x, y with this size, once the page shows it; null when timed out. */
    static View area(Activity reader, float... rect) {
        final View[] area = new View[1];
        TestApp.idleUntil(() -> (area[0] = MainScreen.find(reader.getWindow().getDecorView(),
                v -> v.getTag() instanceof float[] && Arrays.equals(rect, (float[]) v.getTag()))) != null, 30000);
        return area[0];
    }

    /** The reader's page pager. */
    static ViewPager pages(Activity reader) {
        return (ViewPager) MainScreen.find(reader.getWindow().getDecorView(), v -> v.getId() == R.id.view_pager);
    }
}

package com.valnomex.whitelabel.jobs;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;
import unnamed.IssueManager;
import unnamed.LoginManager;
import unnamed.MessageDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The owned issue 1003 opened from its row (cancel keeps the reader closed), its pages through pager and
 * slider with preview, bars on a tap, the share link, the bookmark posted on leaving and the next opening there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    @Test
    public void readPortrait() throws Exception {
        MainActivity_ main = TestApp.startMain().get();
        View read = IssueRow.button(main, R.id.issue_read_button, "1003");
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission prompt
        read.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_cancel).performClick();
        final int[] rounds = {0};
        TestApp.idleUntil(() -> IssueManager.getInstance().getIssue("1003") != null
                && IssueManager.getInstance().getIssue("1003").getArticles() != null && ++rounds[0] > 25, 20000);
        assertNull(shadowOf(main).getNextStartedActivity());
        // read again right after a cancel: the new loading dialog stays up while the issue loads
        synchronized (TestApp.server()) {
            read.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_cancel).performClick();
            read.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_cancel).performClick();
        }

        ActivityController<ReaderActivity_> controller = open(main, read);
        ReaderActivity_ reader = controller.get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        TestApp.idleUntil(() -> shownPage(pager, R.id.page_first) == 1, 10000);

        // A tap on the page toggles the bars (they hide by themselves after the first layout).
        idleFor(1000);
        View topBar = reader.findViewById(R.id.topbar);
        int before = topBar.getVisibility();
        tap(pager);
        assertNotEquals(before, topBar.getVisibility());

        // The slider: dragging shows the preview with the page number; letting go turns the pager there.
        SeekBar slider = (SeekBar) reader.findViewById(R.id.slider);
        assertEquals(3, slider.getMax());
        drag(slider, 2);
        assertEquals("3", ((TextView) reader.findViewById(R.id.slider_textView)).getText().toString());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        TestApp.idleUntil(() -> pager.getCurrentItem() == 2 && shownPage(pager, R.id.page_first) == 3, 10000);

        // Share offers the issue's link with the page filled in.
        reader.findViewById(R.id.share_button).performClick();
        Intent sent = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("files/share/1003/3/"));

        // Leaving posts the bookmark; the next opening starts there.
        idleFor(500);
        reader.onBackPressed(); // closes the issue's start page (its dynamic content)
        assertFalse(reader.isFinishing());
        idleFor(500);
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        String uid = LoginManager.getInstance().getCurrentUser().getUserId();
        StubServer server = TestApp.server();
        TestApp.idleUntil(() -> Integer.valueOf(3).equals(server.bookmarks(uid).get("1003")), 10000);
        ViewPager again = (ViewPager) open(main, read).get().findViewById(R.id.view_pager);
        TestApp.idleUntil(() -> again.getCurrentItem() == 2 && shownPage(again, R.id.page_first) == 3, 10000);
    }

    @Test
    public void spreadsInLandscape() throws Exception {
        MainActivity_ main = TestApp.startMain().get();
        View read = IssueRow.button(main, R.id.issue_read_button, "1003");
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity_ reader = open(main, read).get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        TestApp.idleUntil(() -> shownPage(pager, R.id.page_second) == 1, 10000);
        assertEquals(0, shownPage(pager, R.id.page_first));
        idleFor(1000);
        tap(pager);
        SeekBar slider = (SeekBar) reader.findViewById(R.id.slider);
        assertEquals(2, slider.getMax());
        drag(slider, 1);
        assertEquals("2 - 3", ((TextView) reader.findViewById(R.id.slider_textView)).getText().toString());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        TestApp.idleUntil(() -> shownPage(pager, R.id.page_first) == 2 && shownPage(pager, R.id.page_second) == 3, 10000);
    }

    /** A click on the row's read button, the loading dialog, then the reader it starts. */
    static ActivityController<ReaderActivity_> open(MainActivity_ main, View read) {
        read.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        final Intent[] started = new Intent[1];
        TestApp.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent() != null && ReaderActivity_.class.getName().equals(started[0].getComponent().getClassName()), 20000);
        return Robolectric.buildActivity(ReaderActivity_.class, started[0]).setup();
    }

    /** A tap in the middle of the page in view. */
    static void tap(ViewPager pager) {
        View zoom = current(pager).getView().findViewById(R.id.page_zoom);
        long t = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, zoom.getWidth() / 2f, zoom.getHeight() / 2f, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, zoom.getWidth() / 2f, zoom.getHeight() / 2f, 0));
        idleFor(1000);
    }

    /** Dragging the slider as a user does, up to the preview shown. */
    static void drag(SeekBar slider, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onProgressChanged(slider, progress, true);
        idleFor(500);
        assertTrue(slider.getRootView().findViewById(R.id.slider_textView).isShown());
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Fragment current(ViewPager pager) {
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
    }

    private static final Pattern SOURCE = Pattern.compile(".*(/thumb/(\\d+)\\.png|_(\\d+)\\.jpg)");

    /** The one-based page whose image (remote thumbnail or file) the current item shows in that half (0: none). */
    static int shownPage(ViewPager pager, int half) {
        View view = current(pager).getView();
        Object source = view == null ? null : ((ImageView) ((ViewGroup) view.findViewById(half)).getChildAt(0)).getTag();
        Matcher m = SOURCE.matcher(String.valueOf(source));
        return !m.matches() ? 0 : m.group(2) != null ? Integer.parseInt(m.group(2)) : Integer.parseInt(m.group(3)) + 1;
    }
}

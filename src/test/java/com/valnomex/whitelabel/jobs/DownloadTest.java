/*
 * Downloads owned issue 1003 from its row's "more" button, pauses it midway through the popup
 * menu, resumes it to completion, then deletes it after the question. An observer holds the
 * download thread at the first non-State update until pause has been chosen. That makes the paused
 * progress fall strictly between 0 and the 12 files. After completion and after deletion,
 * relaunched reads the issue through a fresh IssueManager, so the stored state is checked as well
 * as the in-memory one.
 */
package com.valnomex.whitelabel.jobs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.Issue;
import unnamed.IssueManager;
import unnamed.IssueUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download an owned issue from its row, pause it from the menu, finish it, then delete it after the question. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadPauseDelete() throws Exception {
        final MainActivity_ main = TestApp.startMain().get();
        // IssueRow.button opens the category's "more" button when the row is not shown on the
        // store page. The row itself is two parents above the button.
        final View[] more = {IssueRow.button(main, R.id.issue_more_button, "1003")};
        View row = (View) more[0].getParent().getParent();
        // Only the row's own progress bar is searched for, not the first one anywhere on screen.
        final ProgressBar bar = (ProgressBar) MainScreen.find(row, v -> v.getId() == R.id.issue_progressbar);
        final Button moreButton = (Button) more[0];
        assertEquals(main.getString(R.string.more_download), moreButton.getText().toString());

        // The first file to arrive holds its download thread until "pause" was chosen.
        final Issue[] issue = new Issue[1];
        // issue[0] is used right away below, so the callback has to have run before this call
        // returns.
        IssueManager.getInstance().loadIssueById("1003", 0, i -> issue[0] = i, null);
        final CountDownLatch arrived = new CountDownLatch(1), paused = new CountDownLatch(1);
        issue[0].addObserver((o, data) -> {
            // Only the first update that is not a State change counts down arrived. It then blocks
            // the thread that delivered it for up to 10 seconds, until paused is released.
            if (data instanceof IssueUpdate && ((IssueUpdate) data).getType() != IssueUpdate.Type.State && arrived.getCount() > 0) {
                arrived.countDown();
                try {
                    paused.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The observer cannot throw a checked exception, so an interrupt is wrapped in
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        moreButton.performClick();
        TestApp.idleUntil(() -> arrived.getCount() == 0, 20000);
        // The download thread is still held by the observer, so the issue must report that it is
        // downloading.
        assertTrue(issue[0].isDownloading());
        moreButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(main.getString(R.string.more_pause), menu.getMenu().getItem(0).getTitle().toString());
        // While a download runs, item 0 of the menu is "pause". Its listener is called directly
        // through the popup menu's shadow.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Released only after pause was chosen, so the held thread resumes with the pause already
        // requested.
        paused.countDown();
        TestApp.idleUntil(() -> !issue[0].isDownloading() && bar.getProgress() == issue[0].getProgress(), 10000);
        // At least the held file arrived, but not all 12. The bar's maximum is the issue's file
        // count.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 12);
        assertEquals(12, bar.getMax());

        // The menu now offers download again (and delete); download finishes the issue.
        moreButton.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Items are looked up by id: 1 is download and 2 is delete.
        assertEquals(main.getString(R.string.more_download), menu.getMenu().findItem(1).getTitle().toString());
        assertNotNull(menu.getMenu().findItem(2));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        TestApp.idleUntil(() -> bar.getProgress() == 12 && !issue[0].isDownloading()
                && main.getString(R.string.more_delete).equals(moreButton.getText().toString()), 20000);
        File dir = new File(main.getDir("storage", Context.MODE_PRIVATE), "1003");
        String[] files = dir.list();
        // All 12 files are present, and none may be left with a .tmp name.
        assertEquals(12, files.length);
        for (String name : files) {
            assertFalse(name, name.endsWith(".tmp"));
        }
        // A second launch must read the full progress of 12.
        assertEquals(12, relaunched(main).getProgress());

        // Delete asks first; "yes" empties the issue and the row offers the download again.
        moreButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete question's positive answer empties the issue.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> main.getString(R.string.more_download).equals(moreButton.getText().toString()), 10000);
        assertEquals(0, bar.getProgress());
        // The issue's folder may either be gone or be left empty.
        assertFalse(dir.exists() && dir.list().length > 0);
        assertEquals(0, relaunched(main).getProgress());
    }

    /** The issue as a second launch finds it in the database. */
    private static Issue relaunched(Context context) {
        // A new IssueManager is used instead of getInstance(), so the answer comes from what
        // initialize loads. found[0] is read right after the call, which assumes the callback has
        // already run.
        IssueManager manager = new IssueManager();
        manager.initialize(context);
        final Issue[] found = new Issue[1];
        manager.loadIssueById("1003", 0, i -> found[0] = i, null);
        return found[0];
    }
}

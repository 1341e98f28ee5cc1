/*
 * Opens search from the main screen's toolbar and runs three queries through the field's search
 * action. An empty query changes nothing. "Winter" lists one issue with its server message, a
 * highlighted snippet, a cover and a price button. "brass band" offers a read button whose click
 * starts the reader with a bookmark extra of 3. Each wait goes through MainScreen.idle, and the
 * views come from MainScreen lookups.
 */
package com.valnomex.whitelabel.jobs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A query lists its results (snippet, cover, buttons) and the server's message; an empty one does nothing;
 * reading a hit opens the reader at the hit's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchListsTheMatchingIssue() throws Exception {
        final MainActivity_ main = MainScreen.start();
        MainScreen.find(main, v -> v.getId() == R.id.button_toolbar_search).performClick();
        final EditText[] field = new EditText[1];
        // The field exists only after the toolbar button is clicked, so it is polled for until
        // shown; the one-slot array lets the lambda hand it out.
        MainScreen.idle(() -> (field[0] = (EditText) MainScreen.find(main, v -> v.getId() == R.id.search_text_field
                && v.isShown())) != null);
        final RecyclerView results = (RecyclerView) MainScreen.find(main, v -> v.getId() == R.id.search_recycler_view);

        // With empty text the field stays enabled and the result list stays empty.
        field[0].onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(field[0].isEnabled());
        assertEquals(0, results.getAdapter().getItemCount());

        // "Winter" is in the title of issue 1004 only.
        field[0].setText("Winter");
        field[0].onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server's message and the issue title must both be on screen before the counts are
        // checked.
        MainScreen.idle(() -> MainScreen.text(main, "1 issue found for \"Winter\".") != null
                && MainScreen.text(main, "Winter Lights") != null);
        assertEquals(1, results.getAdapter().getItemCount());
        WebView snippet = results.getChildAt(0).findViewById(R.id.webView);
        // The snippet is HTML loaded into a WebView, with the matched word in bold.
        assertTrue(shadowOf(snippet).getLastLoadDataWithBaseURL().data.contains("<b>Winter</b>"));
        assertNotNull(MainScreen.issueView(main, R.id.cover_image, "1004"));
        assertEquals("29 kr", ((Button) MainScreen.issueView(main, R.id.issue_purchase_button, "1004")).getText().toString());
        // Issue 1004 offers a purchase button at 29 kr but no read button.
        assertNull(MainScreen.issueView(main, R.id.issue_read_button, "1004"));

        // A hit in an article's text opens the reader at that article's page (3), not the bookmark.
        field[0].setText("brass band");
        field[0].onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainScreen.idle(() -> MainScreen.issueView(main, R.id.issue_read_button, "1003") != null);
        MainScreen.issueView(main, R.id.issue_read_button, "1003").performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call below still gets it.
        MainScreen.idle(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && ReaderActivity_.class.getName().equals(next.getComponent().getClassName());
        });
        // Default 0, so a missing extra fails as 0 instead of passing.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("reader_bookmark_extra_key", 0));
    }
}

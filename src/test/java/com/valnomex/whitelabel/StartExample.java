/*
 * Starts the app through TestApp.startMain and prints what the main screen's visible RecyclerView
 * shows: the adapter's item count, then each laid-out row's view class and the texts of its shown
 * TextViews. It asserts nothing and fails only if no shown RecyclerView with at least one child
 * appears within 20 seconds.
 */
package com.valnomex.whitelabel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.whitelabel.jobs.MainScreen;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README runs it: the app from its launcher activity against the stand-in server,
 * the storage permission granted as a user would, then what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        final MainActivity_ main = TestApp.startMain().get();
        // A one-element array, because the lambda can capture only effectively final locals yet
        // has to hand the found list back.
        final RecyclerView[] rows = new RecyclerView[1];
        // The search runs again on every pass, so a list added or replaced while the looper runs
        // is still found.
        TestApp.idleUntil(() -> (rows[0] = findRows(main.getWindow().getDecorView())) != null
                && rows[0].getChildCount() > 0, 20000);
        System.out.println("Main screen rows (" + rows[0].getAdapter().getItemCount() + "):");
        // getChildCount counts only the rows laid out, which can be fewer than the adapter count
        // printed above.
        for (int i = 0; i < rows[0].getChildCount(); i++) {
            View row = rows[0].getChildAt(i);
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            System.out.println("  " + row.getClass().getSimpleName() + ": " + texts.toString().trim());
        }
    }

    private static RecyclerView findRows(View view) {
        return (RecyclerView) MainScreen.find(view, v -> v instanceof RecyclerView && v.isShown());
    }

    /**
     * Depth-first, so texts come in layout order, each followed by " | "; children of hidden
     * groups are still visited, but isShown is false for them, so their texts are left out.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

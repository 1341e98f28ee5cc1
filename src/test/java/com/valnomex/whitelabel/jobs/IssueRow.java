package com.valnomex.whitelabel.jobs;

import android.view.View;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.store.model.Magazine;


/** Test helper: a button of an issue's row, behind its category's "more" button when the store page does not show it. */
final class IssueRow {

    private IssueRow() {
    }

    static View button(MainActivity_ main, int buttonId, String issueId) {
        final View[] found = new View[1];
        final boolean[] opened = new boolean[1];
        TestApp.idleUntil(() -> {
            View root = main.getWindow().getDecorView();
            found[0] = MainScreen.find(root, v -> v.getId() == buttonId && v.isShown()
                    && v.getTag(R.id.magazine_object) instanceof Magazine
                    && issueId.equals(((Magazine) v.getTag(R.id.magazine_object)).getId()));
            // The store page shows a category's first issues; the rest are behind its "more" button.
            View more = MainScreen.find(root, v -> v.getId() == R.id.category_more_button && v.isShown());
            if (found[0] == null && more != null && !opened[0]) {
                opened[0] = more.performClick();
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }
}

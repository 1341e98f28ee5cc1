package com.valnomex.whitelabel.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J11BuyTest {

    @Test
    public void explore() throws Exception {
        final MainActivity_ main = TestApp.startMain().get();
        final Button[] b = new Button[1];
        TestApp.idleUntil(() -> (b[0] = buyButton(main.getWindow().getDecorView(), "1002")) != null, 20000);
        dump(main.getWindow().getDecorView(), "");
    }

    static Button buyButton(View view, String id) {
        if (view.getId() == R.id.issue_purchase_button && view.isShown()
                && view.getTag(R.id.magazine_object) instanceof Magazine
                && id.equals(((Magazine) view.getTag(R.id.magazine_object)).getId())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = buyButton(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
    static void dump(View v, String ind) {
        Object t = v.getTag(R.id.magazine_object);
        System.out.println(ind + v.getClass().getSimpleName() + " shown=" + v.isShown() + (t instanceof Magazine ? " mag=" + ((Magazine) t).getId() : "") + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}

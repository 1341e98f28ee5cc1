package com.valnomex.whitelabel.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.SplashActivity_;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: what the main screen shows, and waiting with the clock running (frames, animations). */
public final class MainScreen {

    private MainScreen() {
    }

    /** The main screen the start opens. */
    public static MainActivity_ start() throws IOException {
        return TestApp.startMain().get();
    }

    /** Like TestApp.idleUntil, but the main looper's clock moves on too, so layouts and animations run. */
    public static void idle(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The first view, depth first, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(Activity activity, Predicate<View> match) {
        return find(activity.getWindow().getDecorView(), match);
    }

    /** The shown text view with exactly this text, or null. */
    static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The shown view with this id that carries the issue (R.id.magazine_object), or null. */
    static View issueView(Activity activity, int id, String issueId) {
        return find(activity, v -> v.getId() == id && v.isShown() && v.getTag(R.id.magazine_object) instanceof Magazine
                && issueId.equals(((Magazine) v.getTag(R.id.magazine_object)).getId()));
    }

    /** The main pager's page of this type, or null. */
    public static <T> T page(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("ToolbarPagerFragment").getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}

/*
 * Runs splash then main, changes the stub server's settings, and sends the app to the background
 * and back so that the next refresh applies them. It checks, in turn, the new theme tint on the
 * Subscribe button, a forced logout with its dialog and a fallback to a guest account, and
 * landscape-only on a tablet-sized screen. Every settings edit holds the server's lock, and the
 * test runs inside try/finally so restore puts the saved settings back; PushTest reuses restore
 * for the same purpose.
 */
package com.valnomex.whitelabel.jobs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.valnomex.whitelabel.SplashActivity_;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.StubServer;
import unnamed.Credentials;
import unnamed.LoginManager;
import unnamed.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings refreshed when the app comes back (theme colour, orientation rules, forced logout). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsFromTheServer() throws Exception {
        StubServer server = TestApp.server();
        JsonObject served = server.settings().deepCopy();
        try {
            changeSettings(server);
        } finally {
            restore(server, served);
        }
    }

    private void changeSettings(StubServer server) throws Exception {
        ActivityController<SplashActivity_> splash = TestApp.startSplash();
        // peek waits without taking the intent; the next line then takes it.
        TestApp.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is torn down before main is built from its intent.
        splash.pause().stop().destroy();
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class, next).setup();
        // Portrait is requested with the settings as served at first.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
        // Waits until the start's refresh has finished, so the edits below can only arrive through
        // the refresh that follows the resume.
        TestApp.idleUntil(() -> subscribe(main.get().getWindow().getDecorView()) != null
                && !SettingsManager.getInstance().isRefreshing(), 20000);

        synchronized (server) {
            server.settings().getAsJsonObject("theme").addProperty("primary_color", "#C2185B");
            JsonObject orientation = server.settings().getAsJsonObject("orientation");
            orientation.addProperty("portrait", false);
            orientation.addProperty("landscape", true);
        }
        main.pause().stop();
        // Pausing and stopping first makes restart and resume a real return from the background.
        main.restart().resume(); // back from the background
        // PorterDuffColorFilter equality compares colour and mode, so the tint must be exactly
        // this colour with MULTIPLY.
        final PorterDuffColorFilter tint = new PorterDuffColorFilter(Color.parseColor("#C2185B"), PorterDuff.Mode.MULTIPLY);
        // getCurrent reads the drawable for the button's current state.
        TestApp.idleUntil(() -> tint.equals(subscribe(main.get().getWindow().getDecorView()).getBackground().getCurrent().getColorFilter()), 10000);

        // an account the server then logs out, telling why
        JSONObject login = new JSONObject(AccountTest.post(server.getBaseUrl() + "user/login", "user=reader&password=secret"));
        // The uid and token come from the stub server's login response.
        LoginManager.getInstance().login(new Credentials(login.getString("uid"), login.getString("token"), Credentials.AccountType.User));
        // The login's own refresh finishes first, so force_logout is seen only by the refresh
        // after the next resume.
        TestApp.idleUntil(() -> !SettingsManager.getInstance().isRefreshing(), 10000);
        synchronized (server) {
            server.settings().addProperty("force_logout", true);
        }
        main.pause().stop();
        main.restart().resume(); // back from the background
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Message, then button label, each followed by '|'.
        assertEquals("You have been logged out.|OK|", PushTest.texts(ShadowDialog.getLatestDialog()));
        TestApp.idleUntil(() -> LoginManager.getInstance().isLoggedIn(Credentials.AccountType.Guest), 10000);

        // a tablet follows the settings: landscape only
        RuntimeEnvironment.setQualifiers("+sw720dp");
        // With the orientation edits still served, a new main activity built with create only
        // requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(MainActivity_.class).create().get().getRequestedOrientation());
    }

    /** Serves the settings saved before the test again. */
    static void restore(StubServer server, JsonObject saved) {
        synchronized (server) {
            // Clearing the entry set drops every property, including ones the test added, before
            // each saved top-level entry is added back.
            server.settings().entrySet().clear();
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : saved.entrySet()) {
                server.settings().add(e.getKey(), e.getValue());
            }
        }
    }

    private static Button subscribe(View view) {
        // contentEquals compares the CharSequence from getText without converting it; isShown
        // skips hidden buttons.
        return (Button) MainScreen.find(view, v -> v instanceof Button && "Subscribe".contentEquals(((Button) v).getText()) && v.isShown());
    }
}

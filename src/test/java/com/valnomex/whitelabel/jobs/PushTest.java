/*
 * Checks that the manifest sends the two Firebase actions to the app's own services, and that a
 * message, given either as title and body or as a "data" JSON string, shows an alert on the main
 * screen. It also checks that a token refresh starts a settings refresh that carries the new token
 * to the stub server. The stub server's settings are changed under its lock and put back in a
 * finally block through SettingsTest.restore. texts and collect flatten a dialog's visible text
 * into one string for comparison, and SettingsTest uses them too.
 */
package com.valnomex.whitelabel.jobs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.firebase.FirebaseIdService;
import com.valnomex.whitelabel.firebase.FirebaseMessageService;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;
import unnamed.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The manifest hands push messages and token refreshes to the app's services; messages show an
 * alert on the current screen; a new push token refreshes the settings and reaches the server with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void push() throws Exception {
        StubServer server = TestApp.server();
        Context app = RuntimeEnvironment.getApplication();
        // service returns the class name only when exactly one service matches; otherwise it
        // returns a count such as "0 services", so a failed assertion shows how many were found.
        assertEquals(FirebaseMessageService.class.getName(), service(app, "com.google.firebase.MESSAGING_EVENT"));
        assertEquals(FirebaseIdService.class.getName(), service(app, "com.google.firebase.INSTANCE_ID_EVENT"));
        ActivityController<MainActivity_> main = TestApp.startMain();
        // Waiting out the start's own settings refresh means the isRefreshing check further down
        // can only come from the token refresh.
        TestApp.idleUntil(() -> !SettingsManager.getInstance().isRefreshing(), 10000);
        // the reader opened and closed again, then the main screen covered in part (paused, resumed): alerts show on it
        ReadTest.open(main.get(), IssueRow.button(main.get(), R.id.issue_read_button, "1003")).pause().stop().destroy();
        main.pause().resume();
        // Built through Robolectric so the service's create lifecycle runs before
        // onMessageReceived is called directly.
        FirebaseMessageService messages = Robolectric.buildService(FirebaseMessageService.class).create().get();

        messages.onMessageReceived(new RemoteMessage("Breaking", "A new issue is out.", null));
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        // Title, body and button label, each followed by the '|' that collect appends.
        assertEquals("Breaking|A new issue is out.|OK|", texts(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        messages.onMessageReceived(new RemoteMessage(null, null,
                Collections.singletonMap("data", "{\"title\":\"Offer\",\"alert\":\"Half price today.\"}")));
        // Needs no null check, since the first dialog exists; the dismissed one is not showing, so
        // this waits for the new alert.
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals("Offer|Half price today.|OK|", texts(ShadowDialog.getLatestDialog()));

        // A deep copy is taken before any edit, so the finally block can serve the untouched
        // settings again.
        com.google.gson.JsonObject served = server.settings().deepCopy();
        try {
            // Edits hold the server's monitor, the same lock that restore takes.
            synchronized (server) {
                server.settings().addProperty("delete_button_text", "Remove");
            }
            String token = FirebaseInstanceId.getInstance().d();
            // The server must not already have this token; otherwise the check at the end would
            // prove nothing.
            assertNotEquals(token, server.pushToken());
            Robolectric.buildService(FirebaseIdService.class).create().get().onTokenRefresh();
            // Checked right after the call, with no idling, so the refresh must have started
            // during onTokenRefresh itself.
            assertTrue(SettingsManager.getInstance().isRefreshing());
            // The changed delete-button text arriving shows that the refreshed settings came back
            // from the server.
            TestApp.idleUntil(() -> "Remove".equals(SettingsManager.getInstance().getSettings(true).getDeleteButtonText()), 10000);
            assertEquals(token, server.pushToken());
        } finally {
            SettingsTest.restore(server, served);
        }
    }

    /** The class of the one service the action resolves to in the app's package. */
    private static String service(Context context, String action) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(context.getPackageName()), 0);
        return found.size() == 1 ? found.get(0).serviceInfo.name : found.size() + " services";
    }

    /**
     * Text of every visible, non-empty TextView in depth-first child order, for example
     * "Offer|Half price today.|OK|".
     */
    static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels count. Only the TextView's own visibility is
        // checked; a ViewGroup is walked whatever its visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

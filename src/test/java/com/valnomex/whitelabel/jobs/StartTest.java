/*
 * Walks a first start. An issue folder is placed where a library older than version 2 kept it. The
 * first splash's storage prompt is refused, which quits. A second splash asks, is denied, and
 * shows the reason with Settings and Quit; Settings opens this app's details page. Granting then
 * moves the folder into the app's private storage, records library version 2, logs in a guest,
 * saves an installation flagged as guest on the stub server, and starts main, whose pager ends up
 * with two pages. Started intents are read from Robolectric's queue, which started drains as it
 * searches.
 */
package com.valnomex.whitelabel.jobs;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.SplashActivity_;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.server.StubServer;
import unnamed.Credentials;
import unnamed.LoginManager;
import unnamed.SettingsManager;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage prompt (quit, deny, rationale, Settings, grant), library version 2, guest, installation, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        final StubServer server = TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        // a library from before version 2: an issue folder on external storage
        File oldIssue = new File(Environment.getExternalStoragePublicDirectory(".Valnomex/" + app.getPackageName()), "1003_1");
        // Three arbitrary bytes, compared after the move to show that the file arrived intact.
        byte[] page = {1, 2, 3};
        // mkdirs returns true only if the folder did not exist yet.
        assertTrue(oldIssue.mkdirs());
        Files.write(new File(oldIssue, "1.pdf").toPath(), page);

        SplashActivity_ quitter = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_message, app.getString(R.string.app_name)), message(prompt));
        // The negative button on the first prompt finishes the splash.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(quitter.isFinishing());

        final ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // Positive requests the permission; the recorded request code is passed back unchanged in
        // the results below.
        assertEquals(0x79A, shadowOf(splash.get()).getLastRequestedPermission().requestCode);
        // denied: asked again, now with the reason, Settings and Quit
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set just above, a denial brings up the reason dialog.
        splash.get().onRequestPermissionsResult(0x79A, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog, not the first prompt shown again.
        assertTrue(rationale != ask && rationale.isShowing());
        assertEquals(app.getString(R.string.permission_rationale, app.getString(R.string.app_name)), message(rationale));
        assertEquals("Quit", rationale.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(rationale, AlertDialog.BUTTON_NEUTRAL);
        Intent settings = started(splash.get(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The data string names this app's package, so Settings opens this app's page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // granted: migration, guest login, installation, main screen
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Permission is granted before the result is reported, so a later check by the app also
        // sees it.
        splash.get().onRequestPermissionsResult(0x79A, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        final Intent[] next = new Intent[1];
        // started returns null while main has not been started yet, so this polls; intents for
        // other activities are dropped along the way.
        TestApp.idleUntil(() -> (next[0] = started(splash.get(), MainActivity_.class.getName())) != null, 10000);
        assertTrue(splash.get().isFinishing());
        assertEquals(2, SettingsManager.getInstance().getPreferences().getInt("valnomex_lib_version", 0));
        // Same relative path, "1003_1/1.pdf", under the app's "storage" directory.
        assertArrayEquals(page, Files.readAllBytes(new File(app.getDir("storage", 0), "1003_1/1.pdf").toPath()));
        assertFalse(oldIssue.exists());

        TestApp.idleUntil(() -> LoginManager.getInstance().isLoggedIn(Credentials.AccountType.Guest), 10000);
        String guest = LoginManager.getInstance().getCurrentUser().getUserId();
        // The saved guest credentials belong to the account that is logged in.
        assertEquals(guest, SettingsManager.getInstance().getCredentials(Credentials.AccountType.Guest).getUserId());
        final String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Only the first entry with this installation id and a "guest" key decides each round;
        // false keeps the wait going until it times out.
        TestApp.idleUntil(() -> {
            for (JsonObject saved : server.installations().values()) {
                if (installationId.equals(saved.get("installationId").getAsString()) && saved.has("guest")) {
                    return saved.get("guest").getAsBoolean();
                }
            }
            return false;
        }, 10000);

        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next[0]).setup().get();
        TestApp.idleUntil(() -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_main);
            // The pager, its adapter and a count of 2 may appear later, so each is checked for
            // null first.
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
        }, 10000);
    }

    /** A dialog button's listener runs from a posted message. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the posted listener before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next activity started with this action or class, the other starts passed over. */
    private static Intent started(android.app.Activity activity, String actionOrClass) {
        // Each intent taken from the queue is gone, whether or not it matches.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the null check on the component guards only the
            // class-name comparison.
            if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // Null once the queue is empty with no match.
        return null;
    }

    private static String message(AlertDialog dialog) {
        // The text of the dialog's android.R.id.message view.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

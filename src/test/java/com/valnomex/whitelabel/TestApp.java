package com.valnomex.whitelabel;

import android.Manifest;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnomex.whitelabel.main.MainActivity_;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in server on 127.0.0.1, and the app's start as a user goes through it.
 */
public final class TestApp {

    private TestApp() {
    }

    public static StubServer server() throws IOException {
        StubServer server = StubServer.current();
        // the port of the server address setting (surefire sets it; 8099 is the manifest's Parse port)
        int port = android.net.Uri.parse(System.getProperty("valnomex.server", "http://127.0.0.1:8099/")).getPort();
        return server != null ? server : StubServer.start(port);
    }

    /** Runs the main looper until the condition holds, letting background threads post to it. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher activity, its permission prompt answered OK and granted. */
    public static ActivityController<SplashActivity_> startSplash() throws IOException {
        server();
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt instanceof AlertDialog && prompt.isShowing()) {
            ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(splash.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.get().onRequestPermissionsResult(0x79A, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return splash;
    }

    /** Starts the app from the launcher and returns the main screen it opens. */
    public static ActivityController<MainActivity_> startMain() throws IOException {
        final ActivityController<SplashActivity_> splash = startSplash();
        // the permission request is queued too: wait for the main screen's intent, then drop the rest
        idleUntil(() -> {
            Intent next = shadowOf(splash.get()).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && MainActivity_.class.getName().equals(next.getComponent().getClassName());
        }, 20000);
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        while (shadowOf(splash.get()).getNextStartedActivity() != null) {
            // the permission request
        }
        return Robolectric.buildActivity(MainActivity_.class, main).setup();
    }
}

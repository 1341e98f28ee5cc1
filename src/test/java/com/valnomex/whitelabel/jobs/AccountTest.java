package com.valnomex.whitelabel.jobs;

import android.view.View;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.StubServer;
import unnamed.Credentials;
import unnamed.LoginManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in through the login page's bridge with the server's answer, then log out back to the guest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logInAndOut() throws Exception {
        final StubServer server = TestApp.server();
        final MainActivity_ main = TestApp.startMain().get();
        // The guest login has to finish first, because its user id is the value that logout must
        // restore.
        TestApp.idleUntil(() -> LoginManager.getInstance().isLoggedIn(Credentials.AccountType.Guest), 10000);
        final String guest = LoginManager.getInstance().getCurrentUser().getUserId();

        assertEquals("Log in", accountMenu(main));
        // The login page is looked up right after the menu tap that added it.
        final WebViewFragment page = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("LoginWebViewFragment");
        // The web view and its JSInterface bridge are created on the looper, so the test waits for
        // both before using them.
        TestApp.idleUntil(() -> page.webView != null && shadowOf(page.webView).getJavascriptInterface("JSInterface") != null, 10000);
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("KD.submit"));
        final WebViewFragment.JavaScriptInterface bridge =
                (WebViewFragment.JavaScriptInterface) shadowOf(page.webView).getJavascriptInterface("JSInterface");

        // as the page's script: the form posted, the answer handed to the bridge on the bridge's thread
        final String answer = post(server.getBaseUrl() + "user/login", "user=reader&password=secret");
        // The bridge is called from a separate thread, the way a WebView calls JavaScript
        // interfaces, and the thread is joined; anything it posts to the main looper runs in the
        // next idleUntil.
        Thread thread = new Thread(() -> bridge.handleKD(answer));
        thread.start();
        thread.join();
        // Done once the server's record for this device has guest false and valnomexUserId
        // "u-reader".
        TestApp.idleUntil(() -> installation(server, false, "u-reader"), 10000);
        assertTrue(LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User));

        // While logged in, the menu's single item reads "Log out", and tapping it logs the user
        // out.
        assertEquals("Log out", accountMenu(main));
        TestApp.idleUntil(() -> installation(server, true, guest), 10000);
        assertEquals(guest, LoginManager.getInstance().getCurrentUser().getUserId());
        assertTrue(LoginManager.getInstance().isLoggedIn(Credentials.AccountType.Guest));
    }

    /** Taps the account button and the only item of its menu; returns that item's title. */
    private static String accountMenu(MainActivity_ main) {
        View account = main.findViewById(R.id.button_toolbar_account);
        account.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // With a condition that is already true and a timeout of 0, the main looper runs exactly
        // once, so work queued by the click finishes before the title is read.
        TestApp.idleUntil(() -> true, 0);
        return menu.getMenu().getItem(0).getTitle().toString();
    }

    /** Whether the stand-in server holds this installation with these guest and user id fields. */
    private static boolean installation(StubServer server, boolean guest, String userId) {
        // Matches on the installation id of this process's current Parse installation; the result
        // is null until the server has saved that installation.
        JsonObject saved = server.installations().values().stream()
                .filter(i -> ParseInstallation.getCurrentInstallation().getInstallationId().equals(i.get("installationId").getAsString()))
                .findFirst().orElse(null);
        // Missing guest or valnomexUserId fields count as a mismatch instead of throwing.
        return saved != null && saved.has("guest") && saved.get("guest").getAsBoolean() == guest
                && saved.has("valnomexUserId") && userId.equals(saved.get("valnomexUserId").getAsString());
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST. The body is read byte by byte as UTF-8, and
     * a non-2xx status makes getInputStream throw, which fails the test.
     */
    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
        }
        return out.toString("UTF-8");
    }
}

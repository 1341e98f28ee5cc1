package unnamed;

import android.app.Application;
import android.os.Environment;

import com.valnomex.whitelabel.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Credentials kept on disk and removed; the login manager's use of them and its failed guest logins. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsRulesTest {

    @Test
    public void credentialsKeptAndRemoved() throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "credentials");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not a credentials file".getBytes("UTF-8"));
        assertNull(settings.getCredentials(Credentials.AccountType.Guest));

        settings.storeCredentials(new Credentials("g-1", "t-g", Credentials.AccountType.Guest));
        settings.storeCredentials(new Credentials("u-1", "t-u", Credentials.AccountType.User));
        // kept in the app's private files, not on shared storage; a file an earlier version left there moves on the next start
        File old = new File(Environment.getExternalStoragePublicDirectory(".Valnomex/" + app.getPackageName()), "credentials");
        assertFalse(old.exists());
        old.getParentFile().mkdirs();
        assertTrue(file.renameTo(old));
        settings.initialize(app);
        assertFalse(old.exists());
        assertEquals("t-g", settings.getCredentials(Credentials.AccountType.Guest).getToken());
        assertEquals("u-1", settings.getCredentials(Credentials.AccountType.User).getUserId());

        // a stored user logs in without the server; logging out removes it and falls back to the stored guest
        final List<Object> events = new ArrayList<>();
        LoginManager login = LoginManager.getInstance();
        login.addObserver((o, event) -> events.add(event));
        login.init();
        assertTrue(login.isLoggedIn(Credentials.AccountType.User));
        login.logout();
        assertNull(settings.getCredentials(Credentials.AccountType.User));
        assertEquals("g-1", login.getCurrentUser().getUserId());
        assertEquals(1, ((LoginEvent) events.get(1)).getType());
        login.logout(); // a guest cannot log out
        assertEquals(2, events.size());
        assertEquals("g-1", settings.getCredentials(Credentials.AccountType.Guest).getUserId());
    }

    @Test
    public void guestLoginFailures() throws Exception {
        StubServer server = TestApp.server();
        final List<Object> events = new ArrayList<>();
        LoginManager login = LoginManager.getInstance();
        login.addObserver((o, event) -> events.add(event));
        String address = System.getProperty("valnomex.server");
        try {
            // a server error code, then no connection (a closed port)
            for (String failing : new String[]{server.getBaseUrl() + "unknown/", "http://127.0.0.1:1/api/v11/"}) {
                System.setProperty("valnomex.server", failing);
                int before = events.size();
                login.init();
                TestApp.idleUntil(() -> events.size() > before, 10000);
                assertEquals(3, ((LoginEvent) events.get(before)).getType());
                assertNull(login.getCurrentUser());
                assertNull(SettingsManager.getInstance().getCredentials(Credentials.AccountType.Guest));
                // a user who logs out while no guest can be had is not kept logged in
                login.login(new Credentials("u-1", "t-u", Credentials.AccountType.User));
                login.logout();
                TestApp.idleUntil(() -> events.size() == before + 3, 10000);
                assertNull(login.getCurrentUser());
            }
        } finally {
            System.setProperty("valnomex.server", address);
        }
        login.init();
        TestApp.idleUntil(() -> login.getCurrentUser() != null, 10000);
        assertEquals(2, ((LoginEvent) events.get(events.size() - 1)).getType());
        assertEquals(login.getCurrentUser().getToken(), SettingsManager.getInstance().getCredentials(Credentials.AccountType.Guest).getToken());
    }
}

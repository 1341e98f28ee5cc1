/*
 * Checks how ReaderConfig is read from JSON and how SettingsManager refreshes against StubServer.
 * The first test parses configs through DeviceUtils.fromJson to pin the defaults for missing
 * fields and the accepted colour spellings, and it round-trips one config through toJson. The
 * second test loads settings once, then makes two refreshes fail in different ways. After each
 * failure it expects the same ReaderConfig instance and no new observer event. Finally it expects
 * initialize to bring back the stored copy with an event of its own type.
 */
package unnamed;

import android.graphics.Color;

import com.valnomex.whitelabel.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Settings: defaults for what the server leaves out, the colour forms, and a failed refresh keeping the last settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void defaultsAndColourForms() {
        ReaderConfig none = DeviceUtils.fromJson("{}", ReaderConfig.class);
        assertTrue(none.isTocEnabled() && none.isHotspotEnabled() && none.isSliderPreview());
        assertFalse(none.isLoginPromptEnabled() || none.isCoverPreviewDisabled() || none.isCoverOnlyMode()
                || none.isShowIntro() || none.isForceLogout());
        assertEquals(1, none.getNumberOfGroups());
        assertEquals(Color.WHITE, none.getToolbarColor());
        assertEquals("#339FAF", none.getTheme().getPrimaryColor());
        assertEquals("#747474", none.getTheme().getSecondaryColor());
        assertNull(none.getTheme().getDangerColor());
        assertTrue(none.getTheme().isDropShadow());
        assertTrue(none.getOrientationSettings().isPortrait() && none.getOrientationSettings().isLandscape());

        ReaderConfig set = DeviceUtils.fromJson("{\"toc_enabled\":false,\"orientation\":{\"landscape\":false},"
                + "\"toolbar_color\":\"FF0000\",\"theme\":{\"primary_color\":\"f0a\",\"secondary_color\":\"#0B0\","
                + "\"danger_color\":\"123456\",\"dropshadow\":false}}", ReaderConfig.class);
        assertFalse(set.isTocEnabled() || set.getOrientationSettings().isLandscape() || set.getTheme().isDropShadow());
        assertTrue(set.getOrientationSettings().isPortrait());
        // Toolbar colours are ints: "FF0000", with no leading #, still parses to red.
        assertEquals(Color.RED, set.getToolbarColor());
        // Theme colours stay strings. Three-digit "f0a" is expanded digit by digit to "#ff00aa",
        // keeping its case; "#0B0" becomes "#00BB00"; and "123456" gains its #.
        assertEquals("#ff00aa", set.getTheme().getPrimaryColor());
        assertEquals("#00BB00", set.getTheme().getSecondaryColor());
        assertEquals("#123456", set.getTheme().getDangerColor());
        // the copy SettingsManager keeps reads back the same
        assertEquals("#ff00aa", DeviceUtils.fromJson(DeviceUtils.toJson(set), ReaderConfig.class).getTheme().getPrimaryColor());
        assertEquals(Color.GREEN, DeviceUtils.fromJson("{\"toolbar_color\":\"#00FF00\"}", ReaderConfig.class).getToolbarColor());
        // "#12" fits no colour form and falls back to the white default.
        assertEquals(Color.WHITE, DeviceUtils.fromJson("{\"toolbar_color\":\"#12\"}", ReaderConfig.class).getToolbarColor());
    }

    @Test
    public void refreshFailuresKeepTheLastSettings() throws Exception {
        StubServer server = TestApp.server();
        SettingsManager manager = SettingsManager.getInstance();
        final List<Object> events = new ArrayList<>();
        manager.addObserver((o, event) -> events.add(event));
        manager.refresh();
        TestApp.idleUntil(() -> !manager.isRefreshing(), 10000);
        ReaderConfig loaded = manager.getSettings(false);
        // The first successful refresh is expected to send exactly one event, of type 1. The
        // logout message comes from the server's settings data.
        assertEquals(1, ((SettingsEvent) events.get(0)).getType());
        assertEquals("You have been logged out.", loaded.getLogoutMessage());

        String address = System.getProperty("valnomex.server");
        try {
            // a server error code, then no connection (a closed port)
            for (String failing : new String[]{server.getBaseUrl() + "unknown/", "http://127.0.0.1:1/api/v11/"}) {
                System.setProperty("valnomex.server", failing);
                manager.refresh();
                TestApp.idleUntil(() -> !manager.isRefreshing(), 10000);
                // assertSame, because a failed refresh must keep the very object loaded before,
                // not a copy, and send no event.
                assertSame(loaded, manager.getSettings(true));
                assertEquals(1, events.size());
            }
        } finally {
            System.setProperty("valnomex.server", address);
        }
        // the next start begins with the stored copy
        manager.initialize(RuntimeEnvironment.getApplication());
        assertEquals(2, ((SettingsEvent) events.get(1)).getType());
        assertEquals("You have been logged out.", manager.getSettings(false).getLogoutMessage());
    }
}

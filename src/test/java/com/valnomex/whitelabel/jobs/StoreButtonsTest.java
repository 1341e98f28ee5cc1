/*
 * Robolectric tests that drive MainActivity_ through the MainScreen helpers, click store buttons
 * by their text and then read what Robolectric's shadows recorded. Both tests first wait in
 * storeShown until the store is on screen. On the default configuration, "Subscribe" opens a
 * MenuDialog of offers. Under the sw600dp qualifier it opens a popup menu instead. The phone test
 * then follows two links: one goes through an AlertDialog confirmation to a started ACTION_VIEW
 * intent, and the other adds a UrlWebViewFragment and starts no activity.
 */
package com.valnomex.whitelabel.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.MenuDialog;
import unnamed.UrlWebViewFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The subscription choice (dialog on phones, menu on tablets); links in the browser or in the app. */
@RunWith(RobolectricTestRunner.class)
public class StoreButtonsTest {

    /**
     * Waits until the "Offers" text is found, so the store's rows are bound before a test looks up
     * and clicks buttons in them.
     */
    private static MainActivity_ storeShown() throws Exception {
        final MainActivity_ main = MainScreen.start();
        MainScreen.idle(() -> MainScreen.text(main, "Offers") != null);
        return main;
    }

    @Test
    public void subscriptionDialogAndLinksOnPhones() throws Exception {
        final MainActivity_ main = storeShown();
        MainScreen.text(main, "Subscribe").performClick();
        // The latest dialog is whatever opened last, so the type check and isShowing together show
        // that the click opened the offer menu.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MenuDialog && dialog.isShowing());
        // The dialog's rows live in its own window, not in the activity's view tree, so they are
        // searched from the dialog's decor view.
        View rows = dialog.getWindow().getDecorView();
        assertNotNull(MainScreen.text(rows, "1 month for 99 kr"));
        assertNotNull(MainScreen.text(rows, "6 months for 499 kr"));
        MainScreen.text(rows, "Cancel").performClick();
        assertFalse(dialog.isShowing());

        // External with confirmation: asks, then the browser.
        MainScreen.text(main, "Customer service").performClick();
        // The MenuDialog was dismissed, so the newest dialog must be the confirmation that the
        // "Customer service" click raised.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in the queue; getNextStartedActivity below
        // takes it out, which lets the null check at the end see only later starts.
        MainScreen.idle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/files/web/service.html"));

        // In-app, no confirmation: the page opens over the store.
        MainScreen.text(main, "About").performClick();
        MainScreen.idle(() -> main.getSupportFragmentManager().findFragmentByTag("UrlWebViewFragment") instanceof UrlWebViewFragment);
        // "About" raises no dialog, so the latest one is still the confirmation, which closed when
        // its positive button was clicked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void subscriptionMenuOnTablets() throws Exception {
        final MainActivity_ main = storeShown();
        MainScreen.text(main, "Subscribe").performClick();
        // Three items: the two offers and "Cancel" at index 2.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(3, menu.size());
        assertEquals("1 month for 99 kr", menu.getItem(0).getTitle().toString());
        assertEquals("Cancel", menu.getItem(2).getTitle().toString());
    }
}

/*
 * Drives the store page's buy buttons against TestApp's StubServer and IabHelper's test purchases.
 * guestBuysFromTheStore turns the server's login_prompt on and then checks three things. A free
 * issue unlocks and opens the reader. The paid issue and the subscription end in the
 * billing-failure alert with no grant. A receipt kept in PendingVerificationStore is verified and
 * removed on the next buy. paidPurchaseUnlocks makes test purchases paid and checks the grant, the
 * analytics transaction and item hits, and the guest purchase event. Each test puts its switch
 * back in finally, so later tests start from the default.
 */
package com.valnomex.whitelabel.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.inappbilling.util.IabHelper;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;
import unnamed.LoginManager;
import unnamed.PendingVerificationStore;
import unnamed.PurchaseVerifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buy buttons of the store page, against the stand-in server and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    @Test
    public void guestBuysFromTheStore() throws Exception {
        StubServer server = TestApp.server();
        // The server's setting is changed while holding the server's monitor, the same lock
        // CategoryTest holds for its edits.
        synchronized (server) {
            server.settings().addProperty("login_prompt", true);
        }
        try {
            // the main screen made anew (as on a rotation): the purchase messages show on the new one
            final MainActivity_ main = TestApp.startMain().recreate().get();
            // The guest's id is the key for the server's unlocks and grants checked below.
            final String uid = LoginManager.getInstance().getCurrentUser().getUserId();

            // free issue: the guest confirms, the server unlocks it, the reader opens
            click(main, "1001");
            // With login_prompt on, a guest's first buy shows this message, and the positive
            // answer goes on as guest.
            assertEquals(main.getString(R.string.continue_as_guest), alertText());
            answer(true);
            TestApp.idleUntil(() -> readerOpened(main), 20000);
            assertTrue(server.unlocks(uid).contains("1001"));

            // paid issue and subscription: billing says unpaid
            click(main, "1002");
            answer(true);
            // IabHelper's test purchases are unpaid unless setTestPurchasesPaid(true) was called,
            // so the paid issue ends in this alert. The next answer dismisses it.
            awaitAlert(main.getString(R.string.alert_purchase_failed_by_google_play));
            answer(true);
            find(main.getWindow().getDecorView(), "Subscribe").performClick();
            // The subscription choice is a dialog, and its first text1 row is the option tapped.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.text1).performClick();
            answer(true);
            awaitAlert(main.getString(R.string.alert_purchase_failed_by_google_play));
            answer(true);
            // Neither failed purchase may leave a grant for this user.
            assertTrue(server.grants(uid).isEmpty());

            // a receipt kept from an earlier failed verification is verified on the next attempt
            final Long[] nonce = new Long[1];
            // The nonce arrives through a callback, so it is held in an array and waited for.
            PurchaseVerifier.fetchNonce(value -> nonce[0] = value, "1002");
            TestApp.idleUntil(() -> nonce[0] != null, 10000);
            String json = "{\"orderId\":\"o-1\",\"productId\":\"issue_1002\",\"purchaseState\":0,\"purchaseTime\":1}";
            // The signature is the hex SHA-256 of the JSON followed by the appended key string.
            // The kept entry carries the JSON, the signature, the fetched nonce and "key-1002".
            PendingVerificationStore.addVerification(json, sha256(json + "stub-billing-key"), nonce[0], "key-1002");
            // Billing still reports unpaid here, so the grant can only come from the kept receipt.
            click(main, "1002");
            answer(true);
            TestApp.idleUntil(() -> server.grants(uid).contains("1002"), 20000);
            // The kept entry must be gone once verification succeeded.
            TestApp.idleUntil(() -> PendingVerificationStore.getAll().isEmpty(), 5000);
        } finally {
            // Runs even when an assertion failed, so login_prompt never stays on for other tests.
            synchronized (server) {
                server.settings().addProperty("login_prompt", false);
            }
        }
    }

    @Test
    public void paidPurchaseUnlocks() throws Exception {
        // From here until finally, every test purchase comes back paid.
        IabHelper.setTestPurchasesPaid(true);
        try {
            StubServer server = TestApp.server();
            final MainActivity_ main = TestApp.startMain().get();
            final String uid = LoginManager.getInstance().getCurrentUser().getUserId();
            // Hit counts are taken before the buy, and subList later examines only the hits sent
            // after it.
            int appHits = Tracker.getSentHits("UA-11111111-1").size(), globalHits = Tracker.getSentHits("UA-22222222-1").size();
            click(main, "1002");
            TestApp.idleUntil(() -> server.grants(uid).contains("1002"), 20000);
            boolean transaction = false, item = false, guest = false;
            List<Map<String, String>> app = Tracker.getSentHits("UA-11111111-1");
            for (Map<String, String> hit : app.subList(appHits, app.size())) {
                // &tr is parsed as a double, so the revenue is compared with 27.44 within 1e-6
                // rather than with equals.
                transaction |= "transaction".equals(hit.get("&t")) && Math.abs(Double.parseDouble(hit.get("&tr")) - 27.44) < 1e-6;
                // The item hit must name issue 1002 with category (&iv) "Issue".
                item |= "item".equals(hit.get("&t")) && "1002".equals(hit.get("&ic")) && "Issue".equals(hit.get("&iv"));
            }
            List<Map<String, String>> global = Tracker.getSentHits("UA-22222222-1");
            for (Map<String, String> hit : global.subList(globalHits, global.size())) {
                // The second tracker must receive a "Purchase Made" event labelled "Guest".
                guest |= "Purchase Made".equals(hit.get("&ea")) && "Guest".equals(hit.get("&el"));
            }
            assertTrue(guest);
            assertTrue(transaction && item);
            TestApp.idleUntil(() -> readerOpened(main), 20000);
        } finally {
            IabHelper.setTestPurchasesPaid(false);
        }
    }

    /**
     * Waits for the issue's shown buy button and taps it. It then idles the main looper so the
     * resulting dialog exists before the caller reads it.
     */
    private static void click(MainActivity_ main, String issueId) {
        final Button[] buy = new Button[1];
        TestApp.idleUntil(() -> (buy[0] = (Button) MainScreen.issueView(main, R.id.issue_purchase_button, issueId)) != null, 20000);
        buy[0].performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean readerOpened(MainActivity_ main) {
        // Each getNextStartedActivity call removes an intent, so non-reader intents are consumed
        // here. An empty queue returns false, and idleUntil then tries again.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && ReaderActivity_.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence from getText without converting it to a String
        // first.
        return MainScreen.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is not showing, so
        // awaitAlert keeps waiting.
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()) : null;
    }

    private static void awaitAlert(String text) {
        TestApp.idleUntil(() -> text.equals(alertText()), 20000);
    }

    /**
     * true taps the positive button and false the negative one. The idle afterwards runs whatever
     * the tap posted.
     */
    private static void answer(boolean ok) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String sha256(String text) throws Exception {
        // Signum 1 makes the digest a positive number. %064x pads the hex with leading zeros to 64
        // digits, which a digest starting with zero bytes would otherwise lose.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
    }
}

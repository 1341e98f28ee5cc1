/*
 * Checks PendingVerificationStore's stored list, PurchaseVerifier's reading of server answers, and
 * UnlockManager's check of pending receipts, all against a small HttpServer of its own. Before
 * each test that server starts on a free port and the server address property points at it. After
 * each test it stops and the old value, or its absence, comes back. Every request is logged as
 * path, "?" and raw body, and the swappable reply function picks each answer, so a test can script
 * result codes, unreadable JSON or HTTP 500. The await helper turns a callback call into a return
 * value by idling until the callback fires.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;
import com.valnomex.whitelabel.TestApp;
import com.valnomex.whitelabel.managers.inappbilling.util.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pending receipts, the verification server's answers, and the check of pending receipts before a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /**
     * A receipt the verifier should treat as purchased: purchaseState 0, purchaseTime 42 and no
     * orderId, which the test expects to be read as an empty string.
     */
    private static final String RECEIPT = "{\"productId\":\"issue_1\",\"purchaseState\":0,\"purchaseTime\":42}";

    private HttpServer server;
    private String oldBase;
    /** The reply body for a request body; null answers HTTP 500. */
    private volatile Function<String, String> reply;
    /**
     * Appended on the server's handler thread under the list's own lock, and read by the test
     * thread.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getPath drops any query string, so form parameters show up only through the body. A
            // logged "/api/v11/purchase/nonce?product_id=1" therefore means the product id was
            // sent in the request body.
            String request = ex.getRequestURI().getPath() + "?" + body;
            synchronized (requests) {
                requests.add(request);
            }
            String answer = reply.apply(request);
            byte[] bytes = (answer == null ? "error" : answer).getBytes(StandardCharsets.UTF_8);
            // A null reply turns into HTTP 500 with the body "error", so tests can check how a
            // failing server is handled.
            ex.sendResponseHeaders(answer == null ? 500 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        oldBase = System.getProperty("valnomex.server");
        System.setProperty("valnomex.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v11/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // clearProperty when there was no earlier value, since System.setProperty rejects null.
        if (oldBase == null) System.clearProperty("valnomex.server");
        else System.setProperty("valnomex.server", oldBase);
    }

    @Test
    public void pendingReceiptsKeptAndDropped() {
        // Text that is not JSON under the store's preference key must read as an empty list, not
        // throw.
        SettingsManager.getInstance().getPreferences().edit().putString("pending_verifications", "not json").commit();
        assertTrue(PendingVerificationStore.getAll().isEmpty());

        // The arguments are signed data, signature, nonce and product key, in the order the
        // assertions below read them back. A null signature is expected to come back as "".
        PendingVerificationStore.addVerification("a", "s", 7, "key-1");
        PendingVerificationStore.addVerification("b", null, 8, "key-2");
        PendingVerificationStore.addVerification("c", "s", 9, "key-1");
        List<PendingVerificationStore.PendingVerification> all = PendingVerificationStore.getAll();
        assertEquals(3, all.size());
        assertEquals("b", all.get(1).signedData);
        assertEquals("", all.get(1).signature);
        assertEquals(8, all.get(1).nonce);
        assertEquals("key-2", all.get(1).productId);

        // Removal goes by product key and drops both key-1 entries, leaving key-2 alone.
        PendingVerificationStore.removeVerification("key-1");
        all = PendingVerificationStore.getAll();
        assertEquals(1, all.size());
        assertEquals("key-2", all.get(0).productId);

        // an unreadable nonce reads as 0; entries that are not objects are skipped, and dropped on the next removal
        SettingsManager.getInstance().getPreferences().edit().putString("pending_verifications",
                "[{\"valnomex_product_id\":\"k\",\"nonce\":\"x\"},5]").commit();
        assertEquals(0, PendingVerificationStore.getAll().get(0).nonce);
        PendingVerificationStore.removeVerification("other");
        assertEquals("[{\"valnomex_product_id\":\"k\",\"nonce\":\"x\"}]",
                SettingsManager.getInstance().getPreferences().getString("pending_verifications", null));
    }

    @Test
    public void verifierCodes() {
        reply = request -> "{\"code\":100}";
        PurchaseVerifier.PurchaseInfo info = verify(RECEIPT);
        assertEquals(Consts.PurchaseState.PURCHASED, info.state);
        assertEquals("issue_1", info.productId);
        assertEquals("", info.orderId);
        assertEquals(42, info.purchaseTime);
        // Signature and nonce are expected as form fields in the body, which the log shows after
        // the "?".
        assertTrue(requests.get(0).startsWith("/api/v11/purchase/verify?") && requests.get(0).contains("signature=sig")
                && requests.get(0).contains("nonce=5"));
        // A receipt without purchaseState gives null, even though the server answers 100.
        assertNull(verify("{\"productId\":\"issue_1\",\"purchaseTime\":42}"));

        // An unknown code, a body without a code, unparseable text and HTTP 500 are each expected
        // to give null.
        for (final String answer : new String[]{"{\"code\":104}", "{}", "not json", null}) {
            reply = request -> answer;
            assertNull(answer, verify(RECEIPT));
        }
        // The slot starts non-null so the assertion proves the callback ran. Nothing waits here,
        // so a null receipt is expected to be answered before verifyPurchase returns.
        final PurchaseVerifier.PurchaseInfo[] none = {info};
        PurchaseVerifier.verifyPurchase(value -> none[0] = value, null, "sig", 5);
        assertNull(none[0]);

        reply = request -> "{\"code\":100,\"nonce\":77}";
        assertEquals(Long.valueOf(77), nonce());
        assertTrue(requests.get(requests.size() - 1).equals("/api/v11/purchase/nonce?product_id=1"));
        reply = request -> "{\"code\":103}";
        // Code 103 is the one StubServer uses for an already held subscription. It is expected to
        // map to -2, kept apart from the null of other failures.
        assertEquals(Long.valueOf(-2), nonce());
        for (final String answer : new String[]{"{\"code\":104}", "not json", null}) {
            reply = request -> answer;
            assertNull(answer, nonce());
        }
    }

    @Test
    public void pendingReceiptsCheckedBeforeAPurchase() {
        final UnlockManager manager = UnlockManager.getInstance(null);
        // With nothing pending, the check answers false and sends no request.
        assertFalse(this.<Boolean>await(callback -> manager.checkPendingVerifications("key-1", callback)));
        assertTrue(requests.isEmpty());

        // the server accepts only the receipt signed "good"
        reply = request -> request.contains("signature=good") ? "{\"code\":100}" : "{\"code\":104}";
        PendingVerificationStore.addVerification(RECEIPT, "bad", 1, "key-1");
        PendingVerificationStore.addVerification(RECEIPT, "good", 2, "key-2");
        // Checking key-1 is expected to verify every pending receipt, not only key-1's. The
        // accepted key-2 entry is removed, the refused key-1 entry stays, and the answer is false.
        assertFalse(this.<Boolean>await(callback -> manager.checkPendingVerifications("key-1", callback)));
        assertEquals(1, PendingVerificationStore.getAll().size());
        assertEquals("key-1", PendingVerificationStore.getAll().get(0).productId);

        reply = request -> "{\"code\":100}";
        // Once the server accepts everything, key-1's receipt passes, the answer is true and the
        // store is left empty.
        assertTrue(this.<Boolean>await(callback -> manager.checkPendingVerifications("key-1", callback)));
        assertTrue(PendingVerificationStore.getAll().isEmpty());
    }

    private PurchaseVerifier.PurchaseInfo verify(String receipt) {
        return await(callback -> PurchaseVerifier.verifyPurchase(callback, receipt, "sig", 5));
    }

    private Long nonce() {
        return await(callback -> PurchaseVerifier.fetchNonce(callback, "1"));
    }

    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<ValueCallback<T>> call) {
        // box[1] is a separate done flag because null is itself a result the tests wait for.
        final Object[] box = {null, false};
        call.accept(value -> {
            box[0] = value;
            box[1] = true;
        });
        TestApp.idleUntil(() -> (Boolean) box[1], 10000);
        return (T) box[0];
    }
}

package unnamed;

import com.valnomex.whitelabel.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * CategoryStore's events: 1 a fresh store from the server, 2 a failed load, 3 cleared for another
 * user, 4 the copy kept for this user.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryStoreTest {

    @Test
    public void eventTypes() throws Exception {
        TestApp.server();
        final List<Integer> types = new ArrayList<>();
        CategoryStore store = CategoryStore.getInstance();
        store.addObserver((observable, data) -> types.add(((ContentEvent) data).getType()));

        LoginManager.getInstance().login(new Credentials("u-a", "t-a", Credentials.AccountType.Guest));
        TestApp.idleUntil(() -> types.size() == 1, 10000);
        assertEquals(Arrays.asList(1), types);
        assertEquals(2, store.getStoreObject().getCategories().size());

        String server = System.getProperty("valnomex.server");
        System.setProperty("valnomex.server", "http://127.0.0.1:1/api/v11/");
        try {
            // No connection: the loaded store stays.
            store.refresh();
            TestApp.idleUntil(() -> types.size() == 2, 10000);
            assertNotNull(store.getStoreObject());
            // Another user: the store is cleared, and the first user's kept copy is not shown.
            LoginManager.getInstance().login(new Credentials("u-b", "t-b", Credentials.AccountType.Guest));
            TestApp.idleUntil(() -> types.size() == 4, 10000);
            assertNull(store.getStoreObject());
            // Back to the first user: the kept copy.
            LoginManager.getInstance().login(new Credentials("u-a", "t-a", Credentials.AccountType.Guest));
            TestApp.idleUntil(() -> types.size() == 5, 10000);
            assertEquals(Arrays.asList(1, 2, 3, 2, 4), types);
            assertEquals("latest", store.getStoreObject().getCategories().get(0).getId());
        } finally {
            System.setProperty("valnomex.server", server);
        }
    }
}

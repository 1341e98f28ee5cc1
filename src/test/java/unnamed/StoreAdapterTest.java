package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The store's rows: how a StoreObject is flattened and which view type each row gets. */
@RunWith(RobolectricTestRunner.class)
public class StoreAdapterTest {

    /** A store of the given categories, each "id:issues". */
    private static StoreObject store(String extra, String... categories) {
        StringBuilder json = new StringBuilder("{" + extra + "\"categories\":[");
        for (String c : categories) {
            String[] idCount = c.split(":");
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(idCount[0]).append("\",\"magazines\":[");
            for (int i = 0; i < Integer.parseInt(idCount[1]); i++) {
                json.append(i > 0 ? "," : "").append("{\"id\":\"").append(idCount[0]).append(i).append("\"}");
            }
            json.append("]}");
        }
        return DeviceUtils.fromJson(json + "]}", StoreObject.class);
    }

    private static int[] types(StoreAdapter adapter) {
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        return types;
    }

    @Test
    public void rowsAndViewTypes() {
        StoreAdapter adapter = new StoreAdapter();
        // Panel, banner, buttons; a category longer than a row of 2 gets "more" and one row
        // (number_of_groups 1), a short one all of its issues.
        adapter.setStore(store("\"panels\":[{\"url\":\"p\"}],\"headers\":{},\"buttons\":{\"subscriptions\":[{}]},", "a:3", "b:2"), 2);
        assertArrayEquals(new int[]{6, 0, 2, 3, 5, 5, 4, 5, 5}, types(adapter));
        assertEquals(-1, adapter.getItemViewType(9));
        // Further pages belong to a lone category only.
        adapter.addMagazines(Arrays.asList(new Magazine()));
        assertEquals(9, adapter.getItemCount());

        // A lone category shows all its issues without "more" and takes further pages; empty
        // buttons make no row.
        adapter.setStore(store("\"buttons\":{},", "c:3"));
        adapter.addMagazines(Arrays.asList(new Magazine()));
        adapter.addMagazines(null);
        assertArrayEquals(new int[]{4, 5, 5, 5, 5}, types(adapter));
        // No store keeps the rows; reset empties them.
        adapter.setStore(null, 3);
        assertEquals(5, adapter.getItemCount());
        adapter.reset();
        assertEquals(0, adapter.getItemCount());
    }
}

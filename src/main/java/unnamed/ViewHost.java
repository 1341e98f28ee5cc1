package unnamed;

import android.view.View;

/** Something views can be looked up in: activities inherit findViewById, fragments implement it. */
public interface ViewHost {
    <T extends View> T findViewById(int id);
}

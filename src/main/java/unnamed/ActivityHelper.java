package unnamed;

import android.app.Activity;

/**
 * Per-activity helper that MainActivity keeps; the app asks nothing of it beyond being made.
 */
public class ActivityHelper {

    public ActivityHelper(Activity activity) {
    }
}

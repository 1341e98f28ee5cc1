/*
 * Fills the activity field inherited from FragmentWebViewClient, but only when the given Context
 * is an Activity. The parent's mailto and error handling need that field, and any other context
 * leaves it null.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class ActivityWebViewClient
        extends
        FragmentWebViewClient {

    private Context context;

    private ActivityWebViewClient(Context context) {
        this.context = context;
        // Runs from the constructor, so the activity is already set (or a warning logged) by the
        // time create returns.
        bindActivity();
    }

    public static ActivityWebViewClient create(Context context) {
        return new ActivityWebViewClient(context);
    }

    private void bindActivity() {
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            Log.w("WebViewClient_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }
}

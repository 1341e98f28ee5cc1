/*
 * Creates a SearchResultsAdapter bound to a context, filling the inherited activity field when
 * that context is an Activity. Item refreshes and data-change notifications run on the main
 * thread, whatever thread asks for them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;

public final class SearchAdapter extends SearchResultsAdapter {
    private Context context;

    private SearchAdapter(Context context) {
        this.context = context;
        resolveActivity();
    }

    public static SearchAdapter create(Context context) {
        return new SearchAdapter(context);
    }

    private void resolveActivity() {
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            // Any other context leaves activity unset and only logs a warning.
            Log.w("SearchAdapter_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

    @Override
    protected void refreshItem(final int position) {
        // On the main thread the parent method runs at once; from any other thread it is queued
        // with no delay, so the caller returns before the refresh happens.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refreshItem(position);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // SearchAdapter.super reaches the parent method, so the queued task does not
                    // loop back into this override.
                    SearchAdapter.super.refreshItem(position);
                }
            }, 0L);
        }
    }

    @Override
    protected void notifyDataChanged() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyDataChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SearchAdapter.super.notifyDataChanged();
                }
            }, 0L);
        }
    }

}

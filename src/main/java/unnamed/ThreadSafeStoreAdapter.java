/*
 * StoreAdapter that fills the activity from its context, rebuilds rows on a background executor
 * and moves change notifications onto the main thread. As a result, setStore's rebuild runs off
 * the UI thread, and the notify it ends with is reposted to the main looper.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

public final class ThreadSafeStoreAdapter extends StoreAdapter {

    private Context context;

    private ThreadSafeStoreAdapter(Context context){
        this.context = context;
        resolveActivity();
    }

    public static ThreadSafeStoreAdapter create(Context context) {
        return new ThreadSafeStoreAdapter(context);
    }

    private void resolveActivity(){
        if (context instanceof Activity){
            activity = (Activity) context;
        } else {
            // A non-Activity context leaves activity null, and bindHolder then passes null to
            // every holder.
            Log.w("StoreAdapter_", "Due to Context class "+context.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
        }
    }

    @Override
    public void notifyChanged() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ThreadSafeStoreAdapter.super.notifyChanged();
                }
            }, 0L);
        }
    }

    @Override
    protected void rebuildItems(final Runnable runnable) {
        String method = "";
        // Any Throwable from the rebuild goes to the default uncaught exception handler instead of
        // staying inside the executor task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task(method, 0L, "") {
            @Override
            public void execute() {
                try {
                    ThreadSafeStoreAdapter.super.rebuildItems(runnable);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }

            }
        });
    }
}

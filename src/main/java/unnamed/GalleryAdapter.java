/*
 * Wraps IssueAdapter so that list-change notifications always reach the RecyclerView on the main
 * thread, and issue lookups run on a background executor. Instances come only from create, since
 * the constructor is private. The constructor keeps the context as the activity passed to holders
 * when it is an Activity; otherwise it logs a warning and activity stays null. refreshIssue
 * searches off the main thread, and its refreshItem call then hops back through the main-thread
 * override below.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

public final class GalleryAdapter extends IssueAdapter {
    private Context context;
    
    private GalleryAdapter(Context context) {
        this.context = context;
        bindActivity();
    }

    public static GalleryAdapter create(Context context) {
        return new GalleryAdapter(context);
    }

    private void bindActivity() {
        if (context instanceof Activity) {
            activity = ((Activity)context);
        } else {
            Log.w("GalleryAdapter_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }
    
    @Override public void refreshItem(final int position) {
        // Comparing against the main looper's thread decides whether the call can run inline or
        // has to be posted.
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
	if (ui) {
	    super.refreshItem(position);
	} else {
	    // Posted with zero delay, so the notification runs on the next main-thread turn.
	    UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    GalleryAdapter.super.refreshItem(position);
                }
            }, 0L);
	}
    }
    
    @Override public void notifyDataChanged() {
        boolean ui = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (ui) {
            super.notifyDataChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override public void run() {
                    GalleryAdapter.super.notifyDataChanged();
                }
            }, 0L);
        }
    }
    
    @Override public void refreshIssue(final String issueId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override public void execute() {
                try {
                    GalleryAdapter.super.refreshIssue(issueId);
                } catch (Throwable throwable) {
                    // Anything thrown by the background search goes to the default
                    // uncaught-exception handler instead of being dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}

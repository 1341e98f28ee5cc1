/*
 * Gallery adapter built only through create, which copies the given context into the base
 * adapter's field before any page is made, and whose refresh notifies the pager on the main thread
 * whatever thread calls it.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import org.androidannotations.api.UiThreadExecutor;

public final class MainThreadGalleryAdapter extends ImageGalleryAdapter {

    private Context context_;

    private MainThreadGalleryAdapter(Context context) {
        super();
        this.context_ = context;
        applyContext();
    }

    public static MainThreadGalleryAdapter create(final Context context){
        return new MainThreadGalleryAdapter(context);
    }

    private void applyContext(){
        super.context = context_;
    }

    /**
     * From another thread the notification is posted to the main thread with no delay, so the
     * caller returns before the pager is told.
     */
    @Override public void refresh() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refresh();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                MainThreadGalleryAdapter.super.refresh();
            }}, 0L);
        }
    }

}

package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * AndroidAnnotations-style bean of LibraryManager: the migration runs in the background and its
 * result reaches the callback on the main thread.
 */
public final class LibraryManager_ extends LibraryManager {

    private LibraryManager_(Context context) {
        this.context = context;
    }

    public static LibraryManager_ getInstance(Context context) {
        return new LibraryManager_(context);
    }

    /** Points a retained instance at the new activity after a configuration change. */
    public void rebind(Context context) {
        this.context = context;
    }

    @Override
    public void migrate(final int previousVersion, final SharedPreferences preferences, final ValueCallback<Result> callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final Result result = migrateNow(previousVersion);
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue(result);
                    }
                }, 0L);
            }
        });
    }
}

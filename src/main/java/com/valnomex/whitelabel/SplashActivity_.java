/*
 * AndroidAnnotations subclass of SplashActivity that supplies its LibraryManager and keeps it
 * across configuration changes. It wraps the superclass's non-configuration state in RetainedState
 * together with the manager, then unwraps it in getLastCustomNonConfigurationInstance, so other
 * callers see only the original state.
 */
package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;
import unnamed.LibraryManager;
import unnamed.LibraryManager_;

public final class SplashActivity_ extends SplashActivity implements HasViews {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * Reads the wrapper through super, which bypasses the unwrapping override. A retained manager
     * is rebound to the new activity instance; otherwise LibraryManager_.getInstance supplies one.
     */
    private void restoreFromInstance(Bundle savedInstanceState) {
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();
        if (retainedState != null) {
            libraryManager = retainedState.library;
            ((LibraryManager_) libraryManager).rebind(this);
        }
        if (libraryManager == null) {
            libraryManager = LibraryManager_.getInstance(this);
        }
        if (libraryManager == null) {
            libraryManager = LibraryManager_.getInstance(this);
        }
    }

    public RetainedState createRetainedState() {
        RetainedState retainedState = new RetainedState();
        retainedState.customState = super.onRetainCustomNonConfigurationInstance();
        retainedState.library = libraryManager;
        return retainedState;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();
        return retainedState == null ? null : retainedState.customState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager is restored before super.onCreate because SplashActivity.onCreate reaches
        // migrateLibrary at once when the permission is already granted. The previous notifier is
        // put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        restoreFromInstance(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return createRetainedState();
    }

    /**
     * Each setContentView variant tells listeners registered on this activity's notifier that the
     * views changed.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged(this);
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Created only by createRetainedState; holds the manager and whatever state the superclass
     * chose to retain.
     */
    static class RetainedState {

        public LibraryManager library;
        public Object customState;

        private RetainedState() {
        }

    }

}

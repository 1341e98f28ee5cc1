package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import unnamed.ViewHost;
import unnamed.InjectorHelper;
import unnamed.LibraryManager;
import unnamed.LibraryManager_;

/**
 * Adds view injection and keeps the LibraryManager across configuration changes.
 */
public final class SplashActivity_ extends SplashActivity implements ViewHost {

    private final InjectorHelper injectionHelper = new InjectorHelper();

    private void restoreFromInstance(Bundle savedInstanceState) {
        // Reads the raw wrapper through super, because the override below returns only
        // customState.
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();
        if (retainedState != null) {
            // The retained manager is rebound to the new activity instance.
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
        InjectorHelper previousInjectorHelper = InjectorHelper.replaceNotifier(injectionHelper);
        // libraryManager must be set before super.onCreate, which may run the migration straight
        // away when the permission is already granted.
        restoreFromInstance(savedInstanceState);
        super.onCreate(savedInstanceState);
        InjectorHelper.replaceNotifier(previousInjectorHelper);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return createRetainedState();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectionHelper.notifyViewChanged(this);
    }

    static class RetainedState {

        public LibraryManager library;
        public Object customState;

        private RetainedState() {
        }

    }

}

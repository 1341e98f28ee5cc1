/*
 * Extends MainActivity to bind a view field and to move certain calls onto the main thread. In
 * onCreate, injectDependencies registers this activity as a listener on its own
 * OnViewChangedNotifier, which is briefly installed as the current static notifier. After that,
 * each setContentView overload fires the notifier, and the notifier calls onViewChanged to look up
 * expandedCover. showIssueMenu, openIssue and confirmDelete run the parent's code at once on the
 * main thread, and from any other thread they post it there. The nested builder makes intents
 * aimed at this class and starts them from a fragment, an activity or a plain context.
 */
package com.valnomex.whitelabel.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import unnamed.Issue;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;

public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {
    @SuppressWarnings("hiding")
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public static MainActivityIntentBuilder newIntentBuilder(Context context) {
        return new MainActivityIntentBuilder(context);
    }

    @SuppressWarnings("UnusedParameters")
    private void injectDependencies(Bundle savedInstanceState) {
        // The static register call attaches this activity to whichever notifier is current, so it
        // reaches the notifier field only because onCreate installs that notifier first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override 
    public void onViewChanged(HasViews host) {
        // The cast assumes the view with this id is a WrapContentDraweeView, and the field becomes
        // null if the layout lacks it.
        expandedCover = (WrapContentDraweeView) host.findViewById(R.id.expanded_cover);
    }

    @Override
    protected void showIssueMenu(final View thumbView, final Magazine mag) {
        // On the main thread the parent method runs synchronously, and from any other thread it is
        // posted with zero delay, so the caller returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showIssueMenu(thumbView, mag);
        } else {
            UiThreadExecutor.runTask("", () -> super.showIssueMenu(thumbView, mag), 0L);
        }
    }

    @Override
    public void openIssue(final Magazine mag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openIssue(mag);
        } else {
            UiThreadExecutor.runTask("", () -> super.openIssue(mag), 0L);
        }
    }

    @Override
    protected void confirmDelete(final Issue issue) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmDelete(issue);
        } else {
            UiThreadExecutor.runTask("", () -> super.confirmDelete(issue), 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, and that one is put back after
        // super.onCreate, so later registrations elsewhere do not land on this activity's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout goes through the override below, which notifies and so binds
        // expandedCover.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier fires after super.setContentView so the new views already exist when
        // onViewChanged looks them up.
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
     * An {@link android.content.Intent} builder for the {@link MainActivity_} component.
     */
    public static class MainActivityIntentBuilder extends ActivityIntentBuilder<MainActivityIntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public MainActivityIntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch source is chosen in this order: support fragment, then platform fragment,
            // then context.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                // The startActivityForResult overload that takes an options Bundle exists only
                // from Jelly Bean (API 16), so on older versions lastOptions is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fragment.startActivityForResult(intent, requestCode, this.lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else {
                // Only an Activity can receive a result, so a plain context starts the activity
                // without requestCode and no result comes back.
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, this.lastOptions);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        context.startActivity(intent, this.lastOptions);
                    } else {
                        context.startActivity(intent);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}

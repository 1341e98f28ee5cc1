/*
 * Concrete ToolbarPagerFragment that inflates the main layout and binds the toolbar, pager and
 * buttons once the view exists. onViewChanged wires the library, account and search buttons to
 * onToolbarClick and the logo to onLogoClick, then calls setupLayoutListener. That call registers
 * a one-time toolbar tint and starts setupPager, which here runs the base version on a background
 * task. The base setupPager then calls attachPager, which this class posts back to the main
 * thread, as it does with tintToolbar and updateTabSelection.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valnomex.helsingborgsdagblad.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds its views through its view notifier. It forces toolbar, tab and pager updates onto the
 * main thread, in case observer callbacks or pager setup arrive on another thread.
 */
public final class MainFragment extends ToolbarPagerFragment implements HasViews, OnViewChangedListener {
    /**
     * Holds the listeners registered during onCreate and notifies them from onViewCreated.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * The bundle is unused; this only registers the fragment with whichever notifier is current.
     */
    private void registerView(Bundle savedInstanceState){
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static MainFragmentBuilder builder(){
        return new MainFragmentBuilder();
    }

    public static class MainFragmentBuilder extends FragmentBuilder<MainFragmentBuilder, ToolbarPagerFragment>{
        public ToolbarPagerFragment build() {
            MainFragment fragment = new MainFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Source for findViewById; null outside the span between onCreateView and onDestroyView.
     */
    private View rootView;

    @Override
    protected void tintToolbar(int color) {
        // The colour is captured by the posted task, so the tint applied later is the one
        // requested now.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            super.tintToolbar(color);
        }else{
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MainFragment.super.tintToolbar(color);
                }
            }, 0);
        }
    }

    @Override
    public void onViewChanged(HasViews host) {
        toolbar = (Toolbar) host.findViewById(R.id.toolbar);
        viewPager = (ViewPager) host.findViewById(R.id.viewpager_main);
        libraryButton = (ImageButton) host.findViewById(R.id.button_toolbar_library);
        accountButton = (ImageButton) host.findViewById(R.id.button_toolbar_account);
        searchButton = (ImageButton) host.findViewById(R.id.button_toolbar_search);

        View logoButton = host.findViewById(R.id.button_toolbar_logo);

        // Each listener is skipped when the view is absent from the layout.
        if (libraryButton != null) {
            libraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onToolbarClick(button);
                }
            });
        }
        if (accountButton != null) {
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onToolbarClick(button);
                }
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onToolbarClick(button);
                }
            });
        }
        if (logoButton != null) {
            logoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onLogoClick();
                }
            });
        }

        // Must follow the lookups above, since it reads accountButton and later viewPager.
        setupLayoutListener();
    }

    @Override
    protected void updateTabSelection(final int position) {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            super.updateTabSelection(position);
        }else{
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MainFragment.super.updateTabSelection(position);
                }
            }, 0);
        }
    }

    @Override
    protected void setupPager() {
        // The base setupPager runs off the main thread and creates the adapter there; its
        // attachPager call is then posted back through the override below.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try{
                    MainFragment.super.setupPager();
                }catch (Throwable throwable){
                    // Anything thrown is handed to the default uncaught-exception handler as if it
                    // had escaped on this thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    /**
     * Changes the pager's adapter and listeners, so when reached from the background setupPager it
     * is posted to the main thread.
     */
    @Override
    protected void attachPager() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            super.attachPager();
        }else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MainFragment.super.attachPager();
                }
            }, 0);
        }
    }

    @Override
    public View findViewById(int id) {
        // Lets the notifier look up views inside this fragment's layout.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only while registerView and super.onCreate run. Whatever was
        // active before is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        registerView(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The main layout is inflated only when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pagerAdapter is not cleared, so the next view reuses it because the base setupPager
        // creates one only while it is null.
        rootView = null;
        toolbar = null;
        viewPager = null;
        libraryButton = null;
        accountButton = null;
        searchButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and starts pager setup.
        notifier.notifyViewChanged(this);
    }
}

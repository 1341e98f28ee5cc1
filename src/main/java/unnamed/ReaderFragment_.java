/*
 * Reader screen fragment that adds argument reading, state saving, view binding and thread routing
 * to ReaderFragment. onCreate reads the issue id and start index from the arguments, restores four
 * saved fields and calls bindIssue, all while this instance's notifier is installed. onViewCreated
 * then triggers onViewChanged, which looks up the pager, bars, slider, progress bar and view stubs
 * and calls setupViews. indexPages is moved to a background executor, onSaveInstanceState writes
 * the same four keys that restoreState reads, and onDestroyView clears every view field it bound.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.reader.helpers.PageIndex;

import java.util.List;
import java.util.Observable;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Reader screen whose views are looked up in rootView and bound through HasViews. The overrides
 * below that touch views always run their base version on the main thread.
 */
public final class ReaderFragment_ extends ReaderFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    private View rootView;

    /**
     * The order matters: arguments and saved state are loaded before bindIssue, so issueId,
     * startPosition and the restored fields are already set when the issue is bound.
     */
    private void setUp(final Bundle savedState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        restoreState(savedState);
        bindIssue();
    }

    /**
     * savedState is null on a first creation, and the four fields then keep their defaults.
     */
    private void restoreState(final Bundle savedState) {
        if (savedState == null) {
            return;
        }

        // Each key is read with the type it was written with in onSaveInstanceState; a mismatch
        // there returns a default or null instead.
        pageIndex = (PageIndex) savedState.getParcelable("mIndex");
        // Written with putSerializable, so it comes back as an Object and is cast to Boolean.
        initialized = (Boolean) savedState.getSerializable("mBarsAreVisible");
        barsVisible = savedState.getBoolean("mIsBarsVisible");
        firstLayoutDone = savedState.getBoolean("mHasAlreadyBeenCreatedOnce");
    }

    /*** BEGIN: BUILDER ***/
    public static ReaderFragmentBuilder newBuilder() {
        return new ReaderFragmentBuilder();
    }

    /**
     * build() always yields a ReaderFragment_, so the overrides here apply. The setters only fill
     * the argument Bundle, which readArguments reads back.
     */
    public static class ReaderFragmentBuilder extends FragmentBuilder<ReaderFragmentBuilder, ReaderFragment> {
        public ReaderFragment build() {
            ReaderFragment f = new ReaderFragment_();
            f.setArguments(args);
            return f;
        }

        public ReaderFragmentBuilder setStartIndex(final int startIndex) {
            args.putInt("mStartIndex", startIndex);
            return this;
        }
        public ReaderFragmentBuilder setIssueId(final String issueId) {
            args.putString("mIssueId", issueId);
            return this;
        }
    }

    /**
     * Absent keys leave issueId and startPosition at their current values.
     */
    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        if (arguments.containsKey("mIssueId")) {
            this.issueId = arguments.getString("mIssueId");
        }
        if (arguments.containsKey("mStartIndex")) {
            this.startPosition = arguments.getInt("mStartIndex");
        }
    }
    /*** END: BUILDER ***/

    @Override
    public void onViewChanged(HasViews viewHost) {
        // All ids are looked up in the view from onCreateView; an id missing from the layout
        // leaves its field null.
        viewPager = (ViewPager) viewHost.findViewById(R.id.view_pager);
        topBar = (RelativeLayout) viewHost.findViewById(R.id.topbar);
        bottomBar = (LinearLayout) viewHost.findViewById(R.id.bottombar);
        seekBar = (SeekBar) viewHost.findViewById(R.id.slider);
        progressBar = (ProgressBar) viewHost.findViewById(R.id.progress_bar);
        dynamicContentStub = (ViewStub) viewHost.findViewById(R.id.stub_toc_button);
        hotspotStub = (ViewStub) viewHost.findViewById(R.id.stub_hotspot_button);
        shareStub = (ViewStub) viewHost.findViewById(R.id.stub_share_button);
        tocStub = (ViewStub) viewHost.findViewById(R.id.stub_toggle_button);
        portraitSliderStub = (ViewStub) viewHost.findViewById(R.id.stub_preview_portrait);
        landscapeSliderStub = (ViewStub) viewHost.findViewById(R.id.stub_preview_landscape);

        // The close button is not kept in a field because only its click is needed; if the layout
        // has none, no listener is set.
        final View closeButton = viewHost.findViewById(R.id.close_button);
        if (closeButton != null){
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        // setupViews runs only after every field above has been looked up, so it sees the full set
        // of bound views.
        setupViews();
    }

    /**
     * Moves the base indexing onto a background thread with no delay, so the caller returns at
     * once. A Throwable there would otherwise end silently on the worker, so it is handed to the
     * default uncaught-exception handler.
     */
    @Override protected void indexPages(final List<Hotspot> pages) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ReaderFragment_.super.indexPages(pages);
                } catch (final Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    /**
     * Off the main thread the change is posted with no delay, so the caller returns before the
     * bars change.
     */
    @Override protected void setBarsVisible(final boolean isVisible, final boolean force) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setBarsVisible(isVisible, force);
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.setBarsVisible(isVisible, force);
            }}, 0L);
        }
    }

    /**
     * Lookups use rootView, so they return null before onCreateView and after onDestroyView.
     */
    @Override public View findViewById(int viewId) { return rootView == null ? null : rootView.findViewById(viewId); }

    @Override protected void showSlider() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSlider();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.showSlider();
            }}, 0L);
        }
    }

    @Override protected void hideSlider() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideSlider();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.hideSlider();
            }}, 0L);
        }
    }

    @Override protected void updateProgress() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateProgress();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.updateProgress();
            }}, 0L);
        }
    }

    /** The issue reports from its download threads; the pager and its pages are changed on the main thread. */
    @Override public void update(final Observable observable, final Object data) {
        // observable and data are captured unchanged in the posted task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.update(observable, data);
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.update(observable, data);
            }}, 0L);
        }
    }

    @Override protected void showDynamicContent() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDynamicContent();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ReaderFragment_.super.showDynamicContent();
            }}, 0L);
        }
    }

    /***
     * Fragment lifecycle methods
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // install this fragment's notifier during setup, then put the previous one back
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // setUp runs before the base onCreate, with this fragment's notifier installed so the
        // view-changed listener is registered on it.
        setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Reinstalling the previous notifier leaves other fragments that are being set up
        // unaffected by this one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Falls back to inflating fragment_reader when the base class returns no view.
            this.rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every bound view field is cleared so the fragment holds no reference to the destroyed
        // view hierarchy.
        this.rootView = null;
        this.viewPager = null;
        this.topBar = null;
        this.bottomBar = null;
        this.seekBar = null;
        this.progressBar = null;
        this.dynamicContentStub = null;
        this.hotspotStub = null;
        this.shareStub = null;
        this.tocStub = null;
        this.portraitSliderStub = null;
        this.landscapeSliderStub = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four keys and their types must match what restoreState reads on the next onCreate.
        outState.putParcelable("mIndex", this.pageIndex);
        outState.putSerializable("mBarsAreVisible", this.initialized);
        outState.putBoolean("mIsBarsVisible", this.barsVisible);
        outState.putBoolean("mHasAlreadyBeenCreatedOnce", this.firstLayoutDone);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the host after rootView is set, so the lookups
        // find the inflated layout.
        notifier.notifyViewChanged(this);
    }

    /***
     * End: Fragment lifecycle methods
     */

}

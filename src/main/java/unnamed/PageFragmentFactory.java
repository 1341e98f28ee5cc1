/*
 * Creates a ReaderPageFragment from a Bundle of arguments and binds its views through the
 * AndroidAnnotations notifier. The builder writes the arguments, and onCreate reads them into the
 * base fields and registers this fragment with its own notifier. onCreateView keeps the root view,
 * and onViewCreated fires the notifier so onViewChanged looks up the zoom and page layouts and
 * calls setupViews. reset and setActive hand over to the main thread when called elsewhere, and
 * onDestroyView drops the views again.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;

import java.util.Arrays;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * ReaderPageFragment built from arguments, binding its views through HasViews. reset and setActive may
 * be called from background threads (hotspot indexing, downloads); they run on the main thread.
 */
public final class PageFragmentFactory extends ReaderPageFragment implements HasViews, OnViewChangedListener {

    /**
     * Per-fragment notifier; onCreate makes it the current one only while registering this
     * fragment.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * Root returned by onCreateView; findViewById searches it and answers null while it is null.
     */
    private View rootView;

    /*** BEGIN: BUILDER ***/
    public static PageFragmentBuilder builder() {
        return new PageFragmentBuilder();
    }

    public static class PageFragmentBuilder extends FragmentBuilder<PageFragmentBuilder, ReaderPageFragment> {
        public ReaderPageFragment build() {
            ReaderPageFragment f = new PageFragmentFactory();
            f.setArguments(args);
            return f;
        }

        public PageFragmentBuilder issueId(String issueId) {
            args.putString("issueId", issueId);
            return this;
        }

        public PageFragmentBuilder issueName(String issueName) {
            args.putString("issueName", issueName);
            return this;
        }

        public PageFragmentBuilder firstFragment(boolean firstFragment) {
            args.putBoolean("firstFragment", firstFragment);
            return this;
        }

        public PageFragmentBuilder zoomEnabled(boolean zoomEnabled) {
            args.putBoolean("zoomEnabled", zoomEnabled);
            return this;
        }

        public PageFragmentBuilder page(Page page) {
            args.putParcelable("page", page);
            return this;
        }

        public PageFragmentBuilder secondPage(Page secondPage) {
            args.putParcelable("secondPage", secondPage);
            return this;
        }

        public PageFragmentBuilder dynamicContent(DynamicContent[] dynamicContent) {
            args.putParcelableArray("dynamicContent", dynamicContent);
            return this;
        }

        public PageFragmentBuilder secondDynamicContent(DynamicContent[] secondDynamicContent) {
            args.putParcelableArray("secondDynamicContent", secondDynamicContent);
            return this;
        }
    }

    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        issueId = arguments.getString("issueId");
        firstFragment = arguments.getBoolean("firstFragment");
        // A missing zoomEnabled means true, while a missing firstFragment means false.
        zoomEnabled = arguments.getBoolean("zoomEnabled", true);
        page = arguments.getParcelable("page");
        secondPage = arguments.getParcelable("secondPage");
        dynamicContent = contents(arguments.getParcelableArray("dynamicContent"));
        secondDynamicContent = contents(arguments.getParcelableArray("secondDynamicContent"));
    }

    private static DynamicContent[] contents(Parcelable[] array) {
        // getParcelableArray gives a Parcelable[] that cannot be cast to DynamicContent[], so the
        // items are copied into an array of the right type; an absent key stays null.
        return array == null ? null : Arrays.copyOf(array, array.length, DynamicContent[].class);
    }
    /*** END: BUILDER ***/

    @Override
    public void onViewChanged(HasViews viewHost) {
        zoomLayout = (ZoomLayout) viewHost.findViewById(R.id.page_zoom);
        firstPageLayout = (PageLayout) viewHost.findViewById(R.id.page_first);
        secondPageLayout = (PageLayout) viewHost.findViewById(R.id.page_second);
        setupViews();
    }

    @Override public View findViewById(int viewId) { return rootView == null ? null : rootView.findViewById(viewId); }

    /** ReaderFragment_ indexes hotspots on a background thread and asks for the reset from there. */
    @Override public void reset() {
        // On the main thread the base reset runs at once; from another thread it is posted with no
        // delay, so the call returns before the reset has happened.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.reset();
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                // The qualified super reaches the base reset from inside the Runnable instead of
                // this override, which would test the thread again.
                PageFragmentFactory.super.reset();
            }}, 0L);
        }
    }

    @Override public void setActive(final boolean active) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setActive(active);
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                // Same hand-off as reset; active is final so the Runnable can capture it.
                PageFragmentFactory.super.setActive(active);
            }}, 0L);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The fragment's notifier is made current so the registration below attaches this fragment
        // to it, and the previous notifier is put back after the base onCreate.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before the base onCreate runs, so the fields are already set by then.
        readArguments();
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When the base creates no view, the page layout is inflated here without attaching it;
        // the fragment manager attaches the returned view.
        if (rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_page2, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is set by now, so the lookups in onViewChanged find the layouts.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the view references are dropped to keep old views
        // from being held.
        this.rootView = null;
        this.zoomLayout = null;
        this.firstPageLayout = null;
        this.secondPageLayout = null;
    }
}

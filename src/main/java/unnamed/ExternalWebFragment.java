/*
 * Shows one URL in a WebView, with a button that offers to open it outside the app, and adds view
 * binding and argument reading on top of WebFragment. The builder stores the URL and the
 * share-button flag in the argument Bundle. onCreate reads them back while this fragment's
 * notifier is installed, so the listener registered in setUp belongs to this instance. Once the
 * view exists, onViewCreated fires onViewChanged, which looks up the views, wires the button and
 * calls setupWebView. onDestroyView clears the view references, and the instance outlives its
 * views because WebFragment retains it.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valnomex.helsingborgsdagblad.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExternalWebFragment extends WebFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    private View rootView;

    /**
     * Must run while this fragment's notifier is the current one, which onCreate arranges;
     * otherwise the listener would be registered with whichever notifier was installed before.
     */
    private void setUp(final Bundle savedState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    /*** BEGIN: BUILDER ***/
    public static ExternalWebFragmentBuilder newBuilder() {
        return new ExternalWebFragmentBuilder();
    }

    public static class ExternalWebFragmentBuilder extends FragmentBuilder<ExternalWebFragmentBuilder, WebFragment> {
        public WebFragment build() {
            // Always creates an ExternalWebFragment, so the overrides here apply even though the
            // declared type is WebFragment.
            WebFragment f = new ExternalWebFragment();
            f.setArguments(args);
            return f;
        }

        public ExternalWebFragmentBuilder setUrl(final String url){
            args.putString("mUrl", url);
            return this;
        }

        public ExternalWebFragmentBuilder setShareButtonDisabled(final boolean disabled){
            args.putBoolean("mDisableShareButton", disabled);
            return this;
        }
    }

    /**
     * With no arguments or a missing key the fields keep their defaults: url stays null and
     * hideShareButton stays false.
     */
    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        if (arguments.containsKey("mUrl")) {
            this.url = arguments.getString("mUrl");
        }
        if (arguments.containsKey("mDisableShareButton")) {
            this.hideShareButton = arguments.getBoolean("mDisableShareButton");
        }
    }
    /*** END: BUILDER ***/

    @Override
    public void onViewChanged(HasViews viewHost) {
        // Lookups go through the root view from onCreateView, so before that view exists or after
        // onDestroyView they return null.
        webView = (WebView) viewHost.findViewById(R.id.webView);
        externalButton = (ImageView) viewHost.findViewById(R.id.external_button);
        // A layout without the button is still bound; only the click wiring is skipped.
        if (externalButton != null) {
            externalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExternal(v);
                }
            });
        }

        // setupWebView uses both webView and externalButton, so it runs only after both lookups.
        setupWebView();
    }

    @Override protected void openExternal(final View btnView){
        // The base method shows a dialog, which has to happen on the main thread; a call from
        // another thread is posted there with no delay and returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openExternal(btnView);
        } else {
            UiThreadExecutor.runTask("", new Runnable() { public void run() {
                ExternalWebFragment.super.openExternal(btnView);
            }}, 0L);
        }
    }

    @Override public View findViewById(int viewId) { return rootView == null ? null : rootView.findViewById(viewId); }

    /***
     * Fragment lifecycle methods
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // install this fragment's notifier during setup, then put the previous one back
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // Arguments are read before the base onCreate runs, while this fragment's notifier is
        // still installed.
        setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating fragment_reader_webview when the base class returns no view.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_reader_webview, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.webView = null;
        this.externalButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the view host, after rootView is set, so the
        // lookups there find the inflated views.
        notifier.notifyViewChanged(this);
    }

    /***
     * End: Fragment lifecycle methods
     */

}

/*
 * Adds view binding and argument reading to ArticleWebFragment using AndroidAnnotations helpers.
 * In onCreate the fragment installs its own OnViewChangedNotifier, registers itself on it, and
 * loads the article JSON and template HTML from its arguments into the parent. Once the view
 * exists, onViewCreated fires the notifier, and onViewChanged finds the web view and gallery
 * widgets through the overridden findViewById and then calls setupWebView. onDestroyView drops
 * those references, and updateZoom is always routed to the main thread.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ArticleViewFragment extends ArticleWebFragment implements HasViews, OnViewChangedListener {
    private View rootView;

    /*
     * 
     * Injector methods
     *
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment after super.onViewCreated, when rootView is already
        // set, so the lookups there find the inflated widgets.
        notifier.notifyViewChanged(this);
    }

    private void injectFragment(Bundle savedInstanceState) {
        // Registers with whichever notifier is installed at this moment, which is this fragment's
        // own because onCreate swapped it in just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    public static ArticleFragmentBuilder newBuilder() {
        return new ArticleFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews v) {
        webView = (ObservableWebView) v.findViewById(R.id.webView);
        galleryHolder = (LinearLayout) v.findViewById(R.id.gallery_holder);
        galleryPager = (ViewPager) v.findViewById(R.id.gallery_pager);
        galleryIndicator = (CirclePageIndicator) v.findViewById(R.id.gallery_indicator);

        // All four widgets must be assigned before this call, since setupWebView reads them along
        // with the article that readArguments loaded.
        setupWebView();
    }

    private void readArguments() {
        String articleJSON = null;
        String templateHTML = null;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("articleJSON")) {
                articleJSON = args.getString("articleJSON");
            }
            if (args.containsKey("templateHTML")) {
                templateHTML = args.getString("templateHTML");
            }

            // Runs whenever a bundle exists, even if a key is missing, in which case null is
            // passed for that value; without a bundle nothing is loaded.
            loadArticle(articleJSON, templateHTML);
        }
    }

    /*
     * 
     * Event methods
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is active only while injectFragment registers, then the
        // previous one is restored. The order matters.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        // Arguments are read before super.onCreate, so the article and template are in place
        // before onViewChanged calls setupWebView.
        injectFragment(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Fragment's default onCreateView returns null, so this inflation is the usual path;
            // attachToRoot is false because the fragment manager adds the view to the container.
            rootView = inflater.inflate(R.layout.fragment_article, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clear references
        super.onDestroyView();
        rootView = null;
        // With the widgets nulled, getScrollPosition returns -1 and the updateZoom runnable skips
        // its work after the view is gone.
        webView = null;
        galleryHolder = null;
        galleryPager = null;
        galleryIndicator = null;
    }

    @Override
    public void updateZoom(final Float zoom) {
        // On the main thread the parent runs at once; from any other thread the call is posted
        // through UiThreadExecutor with an empty id and no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateZoom(zoom);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ArticleViewFragment.super.updateZoom(zoom);
                }
            }, 0L);
        }
    }

    @Override
    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }


    public static class ArticleFragmentBuilder extends FragmentBuilder<ArticleFragmentBuilder, ArticleWebFragment> {
        public ArticleFragmentBuilder withArticle(String articleJSON, String templateHTML) {
            args.putString("articleJSON", articleJSON);
            args.putString("templateHTML", templateHTML);
            return this;
        }

        /**
         * Declared to return ArticleWebFragment but builds an ArticleViewFragment, whose arguments
         * carry the JSON and template set by withArticle.
         */
        public ArticleWebFragment build() {
            ArticleViewFragment fragment = new ArticleViewFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}

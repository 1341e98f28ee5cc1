/*
 * Builds the gallery fragment from an issue id and an article id kept in its arguments, and binds
 * its views once they exist. onCreate registers the fragment with its own notifier. onViewCreated
 * then fires that notifier, so onViewChanged finds the pager and back button and calls setupViews
 * only after the view is there.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * BaseGalleryFragment built from arguments (issue and article id), binding its views through
 * HasViews.
 */
public final class ArticleGalleryFragment extends BaseGalleryFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    private View rootView;

    /*** BEGIN: BUILDER ***/
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, BaseGalleryFragment> {
        public BaseGalleryFragment build() {
            BaseGalleryFragment f = new ArticleGalleryFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * These keys must match the ones readArguments reads, which copies the ids into fields
         * during onCreate.
         */
        public Builder issueArticle(String issueId, String articleId) {
            args.putString("issueId", issueId);
            args.putString("articleId", articleId);
            return this;
        }
    }

    /**
     * Without arguments both ids stay null, so no article id matches in setupViews and the pager
     * gets an empty image list.
     */
    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            issueId = arguments.getString("issueId");
            articleId = arguments.getString("articleId");
        }
    }
    /*** END: BUILDER ***/

    @Override
    public void onViewChanged(HasViews viewHost) {
        viewPager = (ViewPager) viewHost.findViewById(R.id.article_gallery_pager);
        backButton = viewHost.findViewById(R.id.article_gallery_back);
        setupViews();
    }

    /**
     * Returns null before onCreateView and after onDestroyView, so the lookups in onViewChanged
     * work only between them.
     */
    @Override public View findViewById(int viewId) { return rootView == null ? null : rootView.findViewById(viewId); }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration below land on it. The
        // previous notifier is put back after super.onCreate.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A view from the superclass is kept. The layout is inflated only when the superclass
        // gives none.
        if (rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_article_gallery, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged, which binds the views and calls setupViews.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references leaves no destroyed views held. onViewChanged binds them
        // again with the next view.
        this.rootView = null;
        this.viewPager = null;
        this.backButton = null;
    }
}

/*
 * Wires the article pager fragment into the androidannotations view lookup. onCreate briefly
 * installs this fragment's own notifier, registers the fragment as its listener and reads the
 * issue and article ids from the arguments, then from any saved state. onCreateView keeps the root
 * view, and onViewCreated fires the notifier, so onViewChanged can find the pager, toolbar, title
 * and share views inside that root before calling setupViews. onDestroyView drops those
 * references, and onSaveInstanceState writes currentPage and articleId under the keys restoreState
 * reads. Builder puts the ids into the arguments that readArguments reads back.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.views.ArticleViewPager;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fragment that hosts the article pager and acts as its own HasViews, so onViewChanged looks up views
 * inside this fragment's root view.
 */
public final class ArticlePagerFragment extends ArticleFragment implements HasViews, OnViewChangedListener {
    /**
     * Each fragment instance has its own notifier, so the listener registered during onCreate is
     * tied to this fragment and not to whichever notifier was current before.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    private View rootView;

    private void initialize(Bundle savedState) {
        // Runs while notifier is the current one (see onCreate), so it must stay inside
        // that window.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // When saved state exists, restoreState runs after readArguments, so its values are
        // written last and take precedence.
        readArguments();
        restoreState(savedState);
    }

    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            // The keys match those written in onSaveInstanceState; a missing key gives the Bundle
            // default, 0 for the int and null for the string.
            currentPage = savedState.getInt("mStartPosition");
            articleId = savedState.getString("mStartArticleId");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String issueId = null;
            String articleId = null;
            // A missing key leaves that id null, and setIds is still called with it.
            if (arguments.containsKey("issueId")) {
                issueId = arguments.getString("issueId");
            }
            if (arguments.containsKey("articleId")) {
                articleId = arguments.getString("articleId");
            }
            setIds(issueId, articleId);
        }
    }

    @Override
    public void onViewChanged(HasViews viewHost) {
        // This runs only after onViewCreated fires the notifier, when rootView is already set, so
        // the lookups search the inflated layout; setupViews is called only after all four fields
        // are assigned.
        articlePager = (ArticleViewPager) viewHost.findViewById(R.id.article_pages);
        toolbar = (Toolbar) viewHost.findViewById(R.id.toolbar);
        titleView = (TextView) viewHost.findViewById(android.support.design.R.id.title);
        shareButton = (ImageButton) viewHost.findViewById(R.id.share_button);
        setupViews();
    }

    @Override
    public View findViewById(int viewId) {
        // Returns null before onCreateView and after onDestroyView, when there is no root view to
        // search.
        return (rootView == null) ? null : rootView.findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes notifier the current one only while initialize and super.onCreate run;
        // the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The fragment_article_pager layout is inflated only when the superclass returns no view.
        rootView = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_article_pager, viewGroup, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields after the view is destroyed stops the fragment from keeping the
        // old view hierarchy while the fragment itself lives on.
        rootView = null;
        articlePager = null;
        toolbar = null;
        titleView = null;
        shareButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mStartPosition", currentPage);
        outState.putString("mStartArticleId", articleId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, which onCreate registered while this same notifier
        // was current.
        notifier.notifyViewChanged(this);
    }

    /**
     * build creates this subclass with the collected arguments, though its declared return type is
     * ArticleFragment.
     */
    public static class Builder extends FragmentBuilder<Builder, ArticleFragment> {
        public ArticleFragment build() {
            ArticlePagerFragment articleFragment = new ArticlePagerFragment();
            articleFragment.setArguments(args);
            return articleFragment;
        }

        public Builder setIssueAndArticle(String issueId, String articleId) {
            args.putString("issueId", issueId);
            args.putString("articleId", articleId);
            return this;
        }
    }
}

package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.views.ArticleViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Text mode: pages through the issue's articles from the given one, with the article's title and a
 * share button in a toolbar that slides away while the reader scrolls down. The article pages
 * report their scrolling and zoom here.
 */
public class ArticleFragment extends Fragment {
    protected int currentPage;
    protected String issueId;
    protected String articleId;
    protected ArticleViewPager articlePager;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ImageButton shareButton;

    private Issue issue;
    private List<Article> articles = new ArrayList<>();
    private ArticlePagerAdapter adapter;

    protected void setIds(String issueId, String articleId) {
        this.issueId = issueId;
        this.articleId = articleId;
    }

    protected void setupViews() {
        issue = IssueManager.getInstance().getIssue(issueId);
        if (issue != null && issue.getArticles() != null) {
            articles = issue.getArticles();
        }
        // The given article decides the start; without it the saved position does.
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getId().equals(articleId)) {
                currentPage = i;
            }
        }
        adapter = new ArticlePagerAdapter(getContext(), this, getChildFragmentManager(), articles);
        articlePager.setAdapter(adapter);
        articlePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showArticle(position);
            }
        });
        articlePager.setCurrentItem(currentPage, false);
        showArticle(currentPage);
    }

    /** Shows the article's title and gives the share button its link, article and page. */
    private void showArticle(int position) {
        if (position < 0 || position >= articles.size()) {
            return;
        }
        Article article = articles.get(position);
        currentPage = position;
        articleId = article.getId();
        if (titleView != null) {
            titleView.setText(article.getTitle());
        }
        if (shareButton != null) {
            String shareUrl = issue == null ? null : issue.getShareUrl();
            shareButton.setVisibility(TextUtils.isEmpty(shareUrl) ? View.GONE : View.VISIBLE);
            shareButton.setTag(R.id.share_url, shareUrl);
            shareButton.setTag(R.id.share_article_id, article.getId());
            shareButton.setTag(R.id.share_page, article.getPageNumber());
        }
    }

    /** dy > 0 while reading down: the toolbar slides up out of view, and back as the reader scrolls up. */
    public void onScrollDelta(int dy) {
        if (toolbar != null) {
            toolbar.setTranslationY(Math.max(-toolbar.getHeight(), Math.min(0f, toolbar.getTranslationY() - dy)));
        }
    }

    /** An article page was zoomed: the other articles follow that zoom. */
    public void updateProgress(Article article, Float zoom) {
        if (adapter != null && article != null) {
            adapter.updateFragments(article.getId(), zoom);
        }
    }
}

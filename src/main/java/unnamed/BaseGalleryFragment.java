package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valnomex.whitelabel.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An article's images full screen, one a page, with their captions (a tap shows or hides them)
 * and a back button. ArticleGalleryFragment fills the ids and binds the views.
 */
public class BaseGalleryFragment extends Fragment {
    protected String issueId;
    protected String articleId;
    protected ViewPager viewPager;
    protected View backButton;

    protected void setupViews() {
        List<GalleryImage> images = new ArrayList<>();
        Issue issue = IssueManager.getInstance().getIssue(issueId);
        List<Article> articles = issue == null ? null : issue.getArticles();
        if (articles != null) {
            for (Article article : articles) {
                if (article.getId().equals(articleId)) {
                    images = article.getImages();
                    break;
                }
            }
        }
        viewPager.setAdapter(MainThreadGalleryAdapter.create(getContext()).setItems(images));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof ReaderActivity) {
                    ((ReaderActivity) getActivity()).onFragmentBack(v);
                }
            }
        });
    }
}

/*
 * Feeds a ViewPager with one web page per article. getItem goes through getArticleFragment, which
 * builds a fragment from the article and an HTML template the first time a position is asked for.
 * It caches that fragment in a sparse array keyed by position and sends a zoom update to the other
 * cached fragments. destroyItem drops the cache entry, so a later request builds a new fragment.
 * The template is read from a raw resource into a static field shared by all instances, and
 * setArticles swaps the list and notifies the pager on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import org.androidannotations.api.UiThreadExecutor;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Static, so once a read succeeds the raw resource is not read again by any instance.
     */
    private static String htmlTemplate;

    private List<Article> articles;
    private Context context;
    private ArticleFragment callback;

    private SparseArray<ArticleWebFragment> fragments = new SparseArray<>();

    public ArticlePagerAdapter(final Context context, final ArticleFragment callback, final FragmentManager fm, final List<Article> articles) {
        super(fm);
        this.context = context;
        this.callback = callback;

        if (articles != null) {
            setArticles(articles);
        }
    }

    private String loadTemplate(){
        if (htmlTemplate != null)
            return htmlTemplate;

        // Copies the resource one byte at a time until read() returns -1, then decodes the
        // collected bytes with the platform default charset through toString().
        final InputStream inputStream = context.getResources().openRawResource(R.raw.html_template);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The empty string is returned but not stored, so the next call tries the resource
            // again.
            return "";
        }

        htmlTemplate = byteArrayOutputStream.toString();
        return htmlTemplate;
    }

    public ArticleWebFragment getArticleFragment(final int position) {
        ArticleWebFragment fragment = fragments.get(position);
        // Fetched before the cache check because the article id is needed for the zoom update
        // below, even when the fragment is already cached.
        Article article = this.articles.get(position);

        if (fragment == null){
            fragment = ArticleViewFragment
                    .newBuilder()
                    .withArticle(DeviceUtils.convert(article), loadTemplate())
                    .build();
            fragment.setScrollListener(callback);
            fragments.put(position, fragment);
        }

        // Passes the current article's id with a null scale, so each other cached fragment whose
        // article id differs gets updateZoom(null), and the fragment just returned is left alone.
        updateFragments(article.getId(), null);

        return fragment;
    }

    public void updateFragments(final String id, final Float scale){
        for (int i = 0; i < fragments.size(); i++){
            ArticleWebFragment f = fragments.valueAt(i);
            if (f != null) {
                try {
                    Article a = f.getArticle();
                    // Fragments with a null article or the given id are skipped; an exception from
                    // one fragment is logged and the loop goes on with the next.
                    if (a != null && !a.getId().equals(id))
                        f.updateZoom(scale);
                } catch (Exception e){
                    Logger.warn(e);
                }
            }
        }
    }

    public void setArticles(final List<Article> articles){
        this.articles = articles;

        // On the main thread the pager is told at once, before its next layout reads the new
        // count; from another thread the notification is posted to the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            notifyDataSetChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            }, 0L);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Without this removal a later getItem for the same position would return the cached
        // fragment that the base class has just removed, instead of building a new one.
        this.fragments.remove(position);
    }

    @Override
    public int getCount() {
        // articles is null until setArticles runs, for example when the constructor got a null
        // list, so the pager sees 0 pages.
        return this.articles == null ? 0 : this.articles.size();
    }

    @Override
    public Fragment getItem(int position) {
            return getArticleFragment(position);
    }
}

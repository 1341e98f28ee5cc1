package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.reader.helpers.PageIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "land")
public class H5TmpSmokeTest {
    static void idle() throws Exception {
        for (int i = 0; i < 10; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility() + " [" + v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom() + "] tag=" + (v.getTag() instanceof float[] ? java.util.Arrays.toString((float[]) v.getTag()) : v.getTag()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void reader() throws Exception {
        PageIndex idx = new PageIndex(3, 4);
        System.out.println("PI " + idx.getCurrent() + " L" + idx.getLandscapeIndex() + "/" + idx.getLandscapeMax() + " P" + idx.getPortraitMax());
        idx.setLandscapeIndex(2); System.out.println("PI after L2 " + idx.getCurrent());

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Issue issue = new Issue("1003", "Test");
        issue.applyIssue(JsonParser.parseString("{\"id\":\"1003\",\"name\":\"T\",\"revision\":1,\"page_count\":3,\"share_url\":\"http://x/{page}/article/{text_mode_article_id}\",\"bookmark\":0,"
                + "\"pages\":[{\"page_number\":1,\"thumbnail\":\"http://127.0.0.1:1/t1.png\"},{\"page_number\":2},{\"page_number\":3}]}").getAsJsonObject(), gson);
        issue.applyArticles(JsonParser.parseString("{\"articles\":[{\"id\":\"a1\",\"title\":\"Art 1\",\"page_number\":1,\"html\":\"<p>x</p>\",\"images\":[{\"id\":\"i1\",\"title\":\"Cap\",\"image_url\":\"http://127.0.0.1:1/i.png\"}]},{\"id\":\"a2\",\"title\":\"Art 2\",\"page_number\":2,\"html\":\"<p>y</p>\"}],"
                + "\"hotspots\":[{\"type\":5,\"url\":\"3\",\"page\":1,\"x\":0.1,\"y\":0.2,\"width\":0.5,\"height\":0.25}],"
                + "\"dynamic_content\":[{\"type\":\"ad\",\"name\":\"Ad one\",\"url\":\"http://127.0.0.1:1/ad\",\"page\":1}]}").getAsJsonObject(), gson);
        Field f = IssueManager.class.getDeclaredField("issues"); f.setAccessible(true);
        ((Map<String, Issue>) f.get(IssueManager.getInstance())).put("1003", issue);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity_.class).putExtra("reader_issue_id_extra_key", "1003");
        ActivityController<ReaderActivity_> c = Robolectric.buildActivity(ReaderActivity_.class, intent).setup();
        idle();
        ReaderActivity_ a = c.get();
        ViewPager vp = a.findViewById(R.id.view_pager);
        System.out.println("pager count " + vp.getAdapter().getCount() + " item " + vp.getCurrentItem());
        ReaderFragment rf = (ReaderFragment) a.getSupportFragmentManager().findFragmentByTag("ReaderFragment");
        System.out.println("group1 " + rf.getPageGroup(1));
        for (Fragment pf : rf.getChildFragmentManager().getFragments()) {
            System.out.println("child " + pf);
        }
        PageFragment2 first = (PageFragment2) rf.getChildFragmentManager().getFragments().get(0);
        dump(first.getView(), "");
        System.out.println("bars " + rf.barsVisible);
        View zl = first.getView();
        long t0 = android.os.SystemClock.uptimeMillis();
        zl.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, 0, 300, 400, 0));
        zl.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 50, 1, 300, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        System.out.println("bars after tap " + rf.barsVisible);
        for (Fragment pf : rf.getChildFragmentManager().getFragments()) dump(pf.getView(), "L ");
        // hotspot click -> openItem type 5 -> page 3
        ViewGroup pl = first.getView().findViewById(R.id.page_second);
        pl.getChildAt(2).performClick();
        idle();
        System.out.println("after hotspot: item " + vp.getCurrentItem() + " current " + rf.getCurrentPage());
        // dynamic content
        pl.getChildAt(3).performClick();
        idle();
        System.out.println("web fragment " + a.getSupportFragmentManager().findFragmentByTag("WebFragment"));
        a.onBackPressed(); idle();
        System.out.println("web fragment after back " + a.getSupportFragmentManager().findFragmentByTag("WebFragment"));

        // article
        ArticleFragment art = ArticlePagerFragment.builder().setIssueAndArticle("1003", "a2").build();
        a.getSupportFragmentManager().beginTransaction().add(R.id.root_container, art, "ArticleFragment").addToBackStack("ArticleFragment").commit();
        idle();
        dump(art.getView(), "A ");
        View share = art.getView().findViewById(R.id.share_button);
        System.out.println("share tags " + share.getTag(R.id.share_url) + " " + share.getTag(R.id.share_article_id) + " " + share.getTag(R.id.share_page));
        art.onScrollDelta(30); System.out.println("toolbar y " + art.toolbar.getTranslationY());
        art.onScrollDelta(-100); System.out.println("toolbar y " + art.toolbar.getTranslationY());
        a.onBackPressed(); idle();
        System.out.println("article after back " + a.getSupportFragmentManager().findFragmentByTag("ArticleFragment"));

        BaseGalleryFragment g = ArticleGalleryFragment.builder().issueArticle("1003", "a1").build();
        a.getSupportFragmentManager().beginTransaction().add(R.id.root_container, g, "BaseGalleryFragment").addToBackStack("BaseGalleryFragment").commit();
        idle();
        System.out.println("gallery count " + g.viewPager.getAdapter().getCount());
        g.backButton.performClick(); idle();
        System.out.println("gallery after back " + a.getSupportFragmentManager().findFragmentByTag("BaseGalleryFragment"));

        // image cache on a file
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        Bitmap bm = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bm.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        final Bitmap[] got = new Bitmap[1];
        ImageCache.get(a).load(png.getPath(), new ValueCallback<Bitmap>() { public void onValue(Bitmap b) { got[0] = b; } });
        idle();
        System.out.println("decoded " + (got[0] == null ? null : got[0].getWidth() + "x" + got[0].getHeight()));
        System.out.println("handleBack " + rf.handleBack());
        a.onBackPressed(); idle();
        System.out.println("finishing " + a.isFinishing());
        c.pause().stop().destroy();
    }
}

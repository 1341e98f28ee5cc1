package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.ReaderActivity;

import java.io.File;
import java.util.List;

/**
 * One item of the reader's pager: one page (portrait) or two facing pages (landscape). It shows the
 * page images from the files on disk (the server's thumbnail until the download has them), the
 * sharp overlay while the item is in view, the page's hotspots and dynamic content as areas over
 * it, and pinch zoom while zoom is enabled. PageFragmentFactory fills the fields and binds the views.
 */
public class ReaderPageFragment extends Fragment {
    protected String issueId;
    protected boolean firstFragment;
    protected boolean zoomEnabled = true;
    protected Page page;
    protected Page secondPage;
    protected DynamicContent[] dynamicContent;
    protected DynamicContent[] secondDynamicContent;

    protected ZoomLayout zoomLayout;
    protected PageLayout firstPageLayout;
    protected PageLayout secondPageLayout;

    /** True while this item is the one in view; only then is the overlay held. */
    private boolean active;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager's first item is in view without being selected.
        active = firstFragment;
    }

    protected void setupViews() {
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // A spread's pages meet at the spine; a single page is centred.
        firstPageLayout.align = portrait ? 0 : 1;
        secondPageLayout.align = -1;
        secondPageLayout.setVisibility(portrait && secondPage == null ? View.GONE : View.VISIBLE);
        zoomLayout.setZoomEnabled(zoomEnabled);
        zoomLayout.tapListener = new ValueCallback<MotionEvent>() {
            @Override
            public void onValue(MotionEvent event) {
                onTap(event.getX() / Math.max(zoomLayout.getWidth(), 1));
            }
        };
        reset();
    }

    /** A tap outside the areas: the edges turn the page in single page mode, elsewhere the bars toggle. */
    protected void onTap(float x) {
        ReaderFragment reader = getReader();
        if (reader == null) {
            return;
        }
        if (reader.isSinglePageMode() && x < 0.2f) {
            reader.goToPreviousPage();
        } else if (reader.isSinglePageMode() && x > 0.8f) {
            reader.goToNextPage();
        } else {
            reader.toggleBars();
        }
    }

    public void onPageSelected() {
        setActive(true);
    }

    public void onPageDeselected() {
        setActive(false);
    }

    /** Called when a file of the page arrived too; redraws, holding the overlay only while active. */
    public void setActive(boolean active) {
        this.active = active;
        reset();
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (zoomLayout != null) {
            zoomLayout.setZoomEnabled(zoomEnabled);
        }
    }

    /** Redraws the pages from what is on disk now, with the hotspots the reader holds now. */
    public void reset() {
        if (zoomLayout == null || getContext() == null) {
            return;
        }
        showPage(firstPageLayout, page, dynamicContent);
        showPage(secondPageLayout, secondPage, secondDynamicContent);
    }

    private ReaderFragment getReader() {
        Fragment parent = getParentFragment();
        return parent instanceof ReaderFragment ? (ReaderFragment) parent : null;
    }

    private void showPage(PageLayout layout, Page p, DynamicContent[] contents) {
        layout.removeViews(2, layout.getChildCount() - 2);
        if (p == null) {
            load(layout.image(), null);
            release(layout);
            return;
        }
        Issue issue = IssueManager.getInstance().getIssue(issueId);
        int index = p.getPageNumber() - 1;
        Page local = issue == null || issue.getPage(index) == null ? p : issue.getPage(index);
        Page remote = issue == null ? null : issue.getRemotePage(index);
        String image = onDisk(local.getImagePath());
        load(layout.image(), image != null ? image : remote == null ? null : remote.getThumbnail());
        String overlay = active ? onDisk(local.getOverlay()) : null;
        if (overlay == null || overlay.equals(image)) {
            release(layout);
        } else {
            load(layout.overlay(), overlay);
        }

        ReaderFragment reader = getReader();
        List<Hotspot> hotspots = reader == null ? null : reader.getPageGroup(p.getPageNumber());
        if (hotspots != null) {
            for (final Hotspot hotspot : hotspots) {
                View area = new View(getContext());
                area.setBackgroundResource(R.color.page_hotspot);
                area.setTag(new float[]{hotspot.getX(), hotspot.getY(), hotspot.getWidth(), hotspot.getHeight()});
                area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof ReaderActivity) {
                            ((ReaderActivity) getActivity()).openItem(hotspot);
                        }
                    }
                });
                layout.addView(area);
            }
        }
        if (contents != null) {
            // Each dynamic content is a labelled strip along the page's foot, stacked upwards.
            for (int i = 0; i < contents.length; i++) {
                final DynamicContent content = contents[i];
                TextView area = new TextView(getContext());
                area.setText(TextUtils.isEmpty(content.getName()) ? DeviceUtils.getDisplayName(content.getType()) : content.getName());
                area.setGravity(Gravity.CENTER);
                area.setTextColor(0xffffffff);
                area.setBackgroundResource(R.color.page_dynamic_content);
                area.setTag(new float[]{0f, 1f - 0.08f * (i + 1), 1f, 0.08f});
                area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDynamicContent(content);
                    }
                });
                layout.addView(area);
            }
        }
    }

    protected void openDynamicContent(DynamicContent content) {
        GoogleAnalyticsManager.getInstance().trackDynamicContentClick(content);
        FragmentActivity activity = getActivity();
        String url = content.getUrl();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            manager.popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            WebFragment fragment = ExternalWebFragment.newBuilder().setUrl(url).build();
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, fragment, WebFragment.class.getSimpleName())
                    .addToBackStack(WebFragment.class.getSimpleName())
                    .commit();
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    private static String onDisk(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists() ? path : null;
    }

    /** Shows the image at source (file or url) through ImageCache; the view's tag is its source. */
    private void load(final ImageView view, final String source) {
        if (source == null) {
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        if (source.equals(view.getTag()) && view.getDrawable() != null) {
            return;
        }
        view.setTag(source);
        ImageCache.get(getContext()).load(source, new ValueCallback<Bitmap>() {
            @Override
            public void onValue(Bitmap bitmap) {
                if (bitmap != null && source.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                    ((View) view.getParent()).requestLayout();
                }
            }
        });
    }

    /** Lets go of the sharp overlay. */
    private void release(PageLayout layout) {
        ImageView overlay = layout.overlay();
        if (overlay.getTag() instanceof String && !overlay.getTag().equals(layout.image().getTag())) {
            ImageCache.get(getContext()).remove((String) overlay.getTag());
        }
        overlay.setTag(null);
        overlay.setImageDrawable(null);
    }

    /**
     * A page: its image (first child) and overlay (second child) fill the page's rectangle, the
     * largest of the image's aspect that fits; the other children are areas whose tag holds
     * {x, y, width, height} as fractions of that rectangle.
     */
    public static class PageLayout extends FrameLayout {
        private static final float[] WHOLE = {0f, 0f, 1f, 1f};
        /** -1 keeps the page at the left edge, 1 at the right edge, 0 centres it. */
        int align;

        public PageLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        ImageView image() {
            return (ImageView) getChildAt(0);
        }

        ImageView overlay() {
            return (ImageView) getChildAt(1);
        }

        private Rect pageRect(int w, int h) {
            Drawable d = image().getDrawable() != null ? image().getDrawable() : overlay().getDrawable();
            int pw = w, ph = h;
            if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
                pw = Math.round(d.getIntrinsicWidth() * scale);
                ph = Math.round(d.getIntrinsicHeight() * scale);
            }
            int left = align < 0 ? 0 : align > 0 ? w - pw : (w - pw) / 2;
            return new Rect(left, (h - ph) / 2, left + pw, (h - ph) / 2 + ph);
        }

        private static float[] area(View child) {
            return child.getTag() instanceof float[] ? (float[]) child.getTag() : WHOLE;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            Rect r = pageRect(w, h);
            for (int i = 0; i < getChildCount(); i++) {
                float[] a = area(getChildAt(i));
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(a[2] * r.width()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(a[3] * r.height()), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            Rect page = pageRect(r - l, b - t);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float[] a = area(child);
                int left = page.left + Math.round(a[0] * page.width());
                int top = page.top + Math.round(a[1] * page.height());
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Holds the pages (its first child): pinch zoom and, once zoomed in, dragging move that child
     * while zoom is enabled; a tap that no area took goes to tapListener.
     */
    public static class ZoomLayout extends FrameLayout {
        private static final float MAX_SCALE = 4f;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        private boolean zoomEnabled = true;
        private boolean childTouched;
        private boolean panning;
        private float scale = 1f;
        ValueCallback<MotionEvent> tapListener;

        public ZoomLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    View content = getChildAt(0);
                    float factor = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE)) / scale;
                    // The focus point stays where it is.
                    zoomTo(scale * factor, detector.getFocusX() - (detector.getFocusX() - content.getTranslationX()) * factor,
                            detector.getFocusY() - (detector.getFocusY() - content.getTranslationY()) * factor);
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (!childTouched && tapListener != null) {
                        tapListener.onValue(e);
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (scale > 1f) {
                        panning = true;
                        View content = getChildAt(0);
                        zoomTo(scale, content.getTranslationX() - distanceX, content.getTranslationY() - distanceY);
                    }
                    return panning;
                }
            });
        }

        public void setZoomEnabled(boolean zoomEnabled) {
            this.zoomEnabled = zoomEnabled;
            if (!zoomEnabled) {
                zoomTo(1f, 0f, 0f);
            }
        }

        /** Scales the content from its top left corner and keeps it covering this view. */
        private void zoomTo(float newScale, float x, float y) {
            View content = getChildAt(0);
            scale = Math.max(1f, Math.min(newScale, MAX_SCALE));
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(scale);
            content.setScaleY(scale);
            content.setTranslationX(Math.max(getWidth() * (1f - scale), Math.min(0f, x)));
            content.setTranslationY(Math.max(getHeight() * (1f - scale), Math.min(0f, y)));
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                panning = false;
            }
            if (zoomEnabled) {
                scaleDetector.onTouchEvent(event);
            }
            gestureDetector.onTouchEvent(event);
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                childTouched = handled;
            }
            // While zoomed in or pinching, the pager must not take the drag as a page swipe.
            if (getParent() != null && (scale > 1f || event.getPointerCount() > 1)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return panning || (zoomEnabled && event.getPointerCount() > 1);
        }
    }
}

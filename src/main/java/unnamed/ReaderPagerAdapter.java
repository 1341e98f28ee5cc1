/*
 * Supplies reader page fragments to a ViewPager from an Issue and also acts as its page-change
 * listener. getItem builds each fragment through PageFragmentFactory and stores it by position in
 * pageFragments, and destroyItem removes it, so notifications reach only fragments that are still
 * alive. On a page change, selectPage deselects the old fragment, selects the new one and passes
 * the position to the page listener. The zoom flag is kept for fragments built later and pushed to
 * each live one.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;

import java.util.List;

/**
 * This is the adapter to deliver pages.
 */
public class ReaderPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private Issue issue;
    private boolean doublePageMode;
    private boolean zoomEnabled = true;
    /**
     * Maps adapter position to the fragment built for it; the keys can have gaps because the pager
     * destroys fragments far from the current page.
     */
    private SparseArray<ReaderPageFragment> pageFragments;
    private int currentPage;
    private ValueCallback<Integer> pageListener;
    private ReaderFragment parentFragment;

    public ReaderPagerAdapter(ReaderFragment parentFragment, Issue issue, boolean doublePageMode) {
        super(parentFragment.getChildFragmentManager());
        this.parentFragment = parentFragment;
        this.issue = issue;
        this.doublePageMode = doublePageMode;
        this.currentPage = 0;
        this.pageFragments = new SparseArray<>();
    }

    private void selectPage(int pos) {
        if (pageFragments != null && pageFragments.size() != 0) {
            // Reselecting the current position skips the deselect but still calls onPageSelected
            // again.
            if (currentPage != pos) {
                try {
                    ReaderPageFragment frag = pageFragments.get(currentPage);
                    if (frag != null) {
                        frag.onPageDeselected();
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }

            try {
                ReaderPageFragment frag = pageFragments.get(pos);
                if (frag != null) {
                    frag.onPageSelected();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Updated and reported even when no fragment is tracked yet, so the listener hears every
        // new position.
        currentPage = pos;
        if (pageListener != null) {
            pageListener.onValue(pos);
        }
    }

    // Tells the fragment before the given position whether it is the current page
    public void setPreviousPageActive(int pos) {
        // For pos 3 with currentPage 2, fragment 2 is set active; with any other current page it
        // is set inactive.
        ReaderPageFragment frag = pageFragments.get(pos - 1);
        if (frag != null) {
            frag.setActive(pos - 1 == currentPage);
        }
    }

    public void setPageListener(ValueCallback<Integer> pageListener) {
        this.pageListener = pageListener;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (pageFragments == null || pageFragments.size() == 0) {
            return;
        }

        for (int i = 0; i < pageFragments.size(); i++) {
            try {
                // Reads through keyAt because the stored positions are not contiguous; a failure
                // for one fragment does not stop the rest.
                ReaderPageFragment frag = pageFragments.get(pageFragments.keyAt(i));
                if (frag != null) {
                    frag.setZoomEnabled(this.zoomEnabled);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public void resetPage(int index) {
        // fetch main fragment
        ReaderPageFragment fragment = pageFragments.get(index - 1);
        if (fragment != null) {
            fragment.reset();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pageFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (issue == null) {
            return 0;
        } else if (doublePageMode) {
            return issue.getPages().size();
        } else {
            // In this mode pages are paired after a lone first page: 5 pages give 5 / 2 = 2, plus
            // 1, so 3 items laid out as [-, 0], [1, 2], [3, 4].
            return (int) Math.ceil(issue.getPages().size() / 2) + 1;
        }
    }

    @Override
    public Fragment getItem(int position) {
        PageFragmentFactory.PageFragmentBuilder builder = PageFragmentFactory.builder().issueId(issue.getId()).issueName(issue.getName());
        // firstFragment is true only when no fragment is tracked, which also holds again after
        // every tracked one has been destroyed.
        builder.firstFragment(pageFragments.size() == 0).zoomEnabled(zoomEnabled);
        if (doublePageMode) {
            builder.page(issue.getPages().get(position));
            // Dynamic content for the page at position is looked up under position + 1.
            List<DynamicContent> dc = issue.getDynamicContent(position + 1);
            if (dc != null && !dc.isEmpty()) {
                builder.dynamicContent(dc.toArray(new DynamicContent[dc.size()]));
            }
        } else {
            int offset = (position * 2);
            // Position 0 has no left page; position 2 shows pages 3 and 4, and with only 4 pages
            // its right slot is null.
            Page p = (offset - 1) >= 0 ? issue.getPages().get(offset - 1) : null;
            Page p2 = offset < issue.getPages().size() ? issue.getPages().get(offset) : null;
            builder.page(p).secondPage(p2);

            // Keys offset and offset + 1 are each one more than the page indexes offset - 1 and
            // offset, the same shift the single-page branch uses.
            List<DynamicContent> dc = issue.getDynamicContent(offset);
            if (dc != null && !dc.isEmpty()) {
                builder.dynamicContent(dc.toArray(new DynamicContent[dc.size()]));
            }
            dc = issue.getDynamicContent(offset + 1);
            if (dc != null && !dc.isEmpty()) {
                builder.secondDynamicContent(dc.toArray(new DynamicContent[dc.size()]));
            }
        }

        ReaderPageFragment fragment = builder.build();
        // Stored before returning so selectPage and setZoomEnabled can reach the fragment.
        pageFragments.put(position, fragment);
        return fragment;
    }
}

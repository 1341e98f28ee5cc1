/*
 * Supplies the main pager's two pages, library at 0 and search at 1, and keeps a reference to each
 * so page changes can be forwarded to them. getItem builds a page on its first request.
 * instantiateItem updates the cached reference with whatever fragment the state adapter returns,
 * which after a restore can be one the fragment manager recreated instead of one built here.
 * notifyPageSelected tells the selected page it is shown and the other that it is hidden.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public static final int PAGE_INDEX_LIBRARY = 0;
    public static final int PAGE_INDEX_SEARCH = 1;

    private CategoryPageFragment libraryFragment;
    private SearchPageFragment searchFragment;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than the two indexes returns null; getCount keeps the pager from
        // asking for one.
        Fragment fragment = null;
        switch (position) {
            case PAGE_INDEX_LIBRARY:
                if (libraryFragment == null) {
                    libraryFragment = LibraryPageFragment.builder().build();
                }
                fragment = libraryFragment;
                break;
            case PAGE_INDEX_SEARCH:
                if (searchFragment == null) {
                    searchFragment = SearchPageFragmentImpl.builder().build();
                }
                fragment = searchFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of index constants handled in getItem and
        // notifyPageSelected.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
        // Replaces a cached page only when the returned instance differs, keeping these references
        // on the fragments actually in the pager.
        if (fragment instanceof CategoryPageFragment && !fragment.equals(libraryFragment)) {
            libraryFragment = (CategoryPageFragment) fragment;
        } else if (fragment instanceof SearchPageFragment && !fragment.equals(searchFragment)) {
            searchFragment = (SearchPageFragment) fragment;
        }
        return fragment;
    }

    public void notifyPageSelected(int position) {
        PageFragment newFragment = null;
        PageFragment oldFragment = null;
        switch (position) {
            case PAGE_INDEX_LIBRARY:
                newFragment = libraryFragment;
                oldFragment = searchFragment;
                break;

            case PAGE_INDEX_SEARCH:
                newFragment = searchFragment;
                oldFragment = libraryFragment;
                break;
        }
        // The new page is told first, then the old one; a page not yet instantiated is skipped.
        if (newFragment != null) {
            newFragment.onPageShown();
        }
        if (oldFragment != null) {
            oldFragment.onPageHidden();
        }
    }
}

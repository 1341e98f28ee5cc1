/*
 * Base type for pager pages, told when they are shown or hidden.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class PageFragment extends Fragment {

    public abstract void onPageShown();
    public abstract void onPageHidden();
}

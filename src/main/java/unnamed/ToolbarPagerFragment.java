/*
 * Base for a fragment with a toolbar of library, account and search buttons above a two-page
 * pager; a subclass binds the view fields and then calls setupLayoutListener. That method
 * registers a one-time layout callback that tints the account button and calls setupPager, which
 * creates the MainPagerAdapter once and attaches it with this fragment as page-change listener.
 * Button clicks move the pager, and onPageSelected updates button selection and tells the adapter
 * which page became visible. Login and settings events tint the account button again.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.valnomex.helsingborgsdagblad.R;

import java.util.Observable;
import java.util.Observer;

public class ToolbarPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, Observer {
    protected Toolbar toolbar;
    protected ViewPager viewPager;
    protected ImageButton libraryButton;
    protected ImageButton accountButton;
    protected ImageButton searchButton;
    protected MainPagerAdapter pagerAdapter;

    /**
     * accountButton must already be bound. The callback removes itself after the first layout so
     * the tint runs once per call, using whichever removal method the running API level provides.
     */
    void setupLayoutListener() {
        accountButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateToolbarColor();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    accountButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    accountButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        setupPager();
    }

    /**
     * The last colour applied is kept in the button's tag, so repeated calls with the same colour
     * do nothing. The tag is set only when a background exists, so a later call can still apply
     * it. Example: tag white and colour white skips; tag white and the settings colour applies the
     * filter.
     */
    protected void tintToolbar(int color) {
        if (accountButton != null) {
            Integer tag = (Integer) accountButton.getTag();
            if (tag == null || tag != color) {
                Drawable drawable = accountButton.getBackground();
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    accountButton.setTag(color);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void onLogoClick() {
    }

    /**
     * Account opens the account menu anchored to the button. Library and search scroll the pager
     * smoothly to their page, but only when that button is not already selected.
     */
    public void onToolbarClick(View button) {
        if (button.getId() == R.id.button_toolbar_account) {
            AccountMenuHelper
                    .from(getActivity())
                    .show(button);
        } else if (button != null) {
            switch (button.getId()) {
                case R.id.button_toolbar_library:
                    if (!libraryButton.isSelected()) {
                        viewPager.setCurrentItem(MainPagerAdapter.PAGE_INDEX_LIBRARY, true);
                    }
                    break;
                case R.id.button_toolbar_search:
                    if (!searchButton.isSelected()) {
                        viewPager.setCurrentItem(MainPagerAdapter.PAGE_INDEX_SEARCH, true);
                    }
                    break;
            }
        }
    }

    /**
     * Keeps exactly one of the two buttons selected, does nothing if the target is already
     * selected, and ignores positions other than the two indexes.
     */
    protected void updateTabSelection(int position) {
        if (libraryButton != null && searchButton != null) {
            switch (position) {
                case MainPagerAdapter.PAGE_INDEX_LIBRARY:
                    if (!libraryButton.isSelected()) {
                        searchButton.setSelected(false);
                        libraryButton.setSelected(true);
                    }
                    break;
                case MainPagerAdapter.PAGE_INDEX_SEARCH:
                    if (!searchButton.isSelected()) {
                        searchButton.setSelected(true);
                        libraryButton.setSelected(false);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when it moved the pager to the library page; returns false when there is
     * no pager or that page is already showing.
     */
    public boolean backToFirstPage() {

        boolean wentBack = false;
        if (viewPager != null && viewPager.getCurrentItem() != MainPagerAdapter.PAGE_INDEX_LIBRARY) {
            viewPager.setCurrentItem(MainPagerAdapter.PAGE_INDEX_LIBRARY);
            wentBack = true;
        }
        return wentBack;
    }

    protected void setupPager() {
        if (viewPager != null) {
            // Created once and kept, so later calls attach the same adapter.
            if (pagerAdapter == null) {
                pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
            }
            attachPager();
        }
    }

    protected void attachPager() {
        if (viewPager != null) {
            if (pagerAdapter != null) {
                viewPager.setAdapter(pagerAdapter);
            }
            viewPager.addOnPageChangeListener(this);
            // Brings button selection in line with the page shown after attaching, for example a
            // page restored by the pager.
            updateTabSelection(viewPager.getCurrentItem());
        }
    }

    protected void updateToolbarColor() {
        if (accountButton != null) {
            // A logged-in user gets the toolbar colour from settings; otherwise the button is
            // tinted white.
            if (LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User)) {
                tintToolbar(SettingsManager.getInstance().getSettings(true).getToolbarColor());
            } else {
                tintToolbar(Color.WHITE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observers live for the whole fragment, from onCreate to onDestroy, not just while a view
        // exists.
        LoginManager.getInstance().addObserver(this);
        SettingsManager.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        LoginManager.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTabSelection(position);
        // Assumes setupPager has already created pagerAdapter, as it has whenever this listener
        // was attached.
        pagerAdapter.notifyPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Both event kinds only recompute the toolbar tint.
        if (data instanceof SettingsEvent || data instanceof LoginEvent) {
            updateToolbarColor();
        }
    }
}

/*
 * Shows a one-item popup on the anchor that depends on whether a user account is logged in when
 * the menu opens. The item either logs out through LoginManager or adds LoginWebViewFragment to
 * root_container on the back stack.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.valnomex.helsingborgsdagblad.R;

/**
 * The account button's menu: a guest may log in (the login page over root_container), a logged-in
 * user may log out (back to a guest account).
 */
public class AccountMenuHelper {

    private final FragmentActivity activity;

    private AccountMenuHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public static AccountMenuHelper from(FragmentActivity activity) {
        return new AccountMenuHelper(activity);
    }

    public void show(View anchor) {
        if (activity == null || anchor == null) {
            return;
        }
        // loggedIn is captured when the menu opens, so the click acts on that state even if the
        // login changes while the menu is shown.
        final boolean loggedIn = LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User);
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(loggedIn ? R.string.account_log_out : R.string.account_log_in);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (loggedIn) {
                    LoginManager.getInstance().logout();
                } else {
                    String tag = LoginWebViewFragment.class.getSimpleName();
                    // The class's simple name serves as both fragment tag and back-stack name.
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // has saved its state, though it may be lost on restore.
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.root_container, new LoginWebViewFragment(), tag)
                            .addToBackStack(tag)
                            .commitAllowingStateLoss();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        menu.show();
    }
}

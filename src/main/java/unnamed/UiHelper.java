package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.valnomex.helsingborgsdagblad.R;

/**
 * Confirmation dialogs and the two ways of opening a link: the browser or an in-app web page.
 *
 * The last flag of openInBrowser/openInApp says the page is a full web site rather than one made to
 * be embedded in the app (store buttons pass !isEmbedded(), the banner false): an in-app page then
 * gets pinch zoom with the wide overview; the browser zooms anyway, so there it changes nothing.
 */
public final class UiHelper {

    private UiHelper() {
    }

    private static AlertDialog.Builder dialog(FragmentActivity activity) {
        return new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DarkAlertDialog));
    }

    /** OK runs onContinue, cancel runs onCancel; either may be null. */
    public static void showConfirmation(FragmentActivity activity, String message, final Runnable onContinue, final Runnable onCancel) {
        dialog(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, runOnClick(onContinue))
                .setNegativeButton(R.string.cancel, runOnClick(onCancel))
                .show();
    }

    /** Opens the url in the browser, first asking (url as title, external_button_message) when confirm. */
    public static void openInBrowser(final FragmentActivity activity, final String url, int cancelResId, boolean confirm, boolean fullSite) {
        final Runnable open = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // No app handles the link.
                    Logger.warn(e);
                }
            }
        };
        confirmThen(activity, url, cancelResId, confirm, open);
    }

    /** Shows the url in an in-app page over root_container; its back button (or back) closes it. */
    public static void openInApp(final FragmentActivity activity, final String url, int cancelResId, boolean confirm, final boolean fullSite) {
        final Runnable open = new Runnable() {
            @Override
            public void run() {
                UrlWebViewFragment fragment = new UrlWebViewFragment();
                fragment.setZoomEnabled(fullSite);
                fragment.loadUrl(url, false);
                String tag = UrlWebViewFragment.class.getSimpleName();
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.root_container, fragment, tag)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss();
            }
        };
        confirmThen(activity, url, cancelResId, confirm, open);
    }

    private static void confirmThen(FragmentActivity activity, String url, int cancelResId, boolean confirm, Runnable open) {
        if (url == null || activity == null) {
            return;
        }
        if (!confirm) {
            open.run();
            return;
        }
        dialog(activity)
                .setTitle(url)
                .setMessage(activity.getString(R.string.external_button_message))
                .setCancelable(true)
                .setNegativeButton(cancelResId, null)
                .setPositiveButton(R.string.ok, runOnClick(open))
                .show();
    }

    private static DialogInterface.OnClickListener runOnClick(final Runnable task) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (task != null) {
                    task.run();
                }
            }
        };
    }
}

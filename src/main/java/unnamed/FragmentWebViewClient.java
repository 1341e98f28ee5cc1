/*
 * Reacts to page and navigation events for a web view shown inside a WebViewFragment. After each
 * page loads it starts a script-polling loop, blanks the page and closes the fragment on lookup or
 * not-found errors, and turns mailto links into an email intent. Polling and error handling run
 * only once both the activity and a fragment (set through the chainable setter) are present.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.http.SslError;
import android.support.design.widget.Snackbar;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

public class FragmentWebViewClient extends WebViewClient {

    protected Activity activity;
    private WebViewFragment fragment;

    public FragmentWebViewClient setFragment(WebViewFragment fragment) {
        this.fragment = fragment;
        return this;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (view != null && activity != null && fragment != null) {
            // Define the KD polling function, expose the fragment's JS interface and start polling
            view.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
            view.addJavascriptInterface(fragment.getJavaScriptInterface(), "JSInterface");
            view.loadUrl("javascript:pollKD()");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (errorCode == 404 || errorCode == -2 || errorCode == -14) {
            // host lookup failed (-2)
            // file not found (-14)
            if (view != null) {
                // Blanking the page replaces the web view's own error page before the fragment
                // closes.
                view.loadUrl("about:blank");
                if (fragment != null) {
                    fragment.close();
                }
                if (activity instanceof BaseActivity) {
                    Snackbar snackbar = ((BaseActivity) activity).showSnackbar(R.string.no_internet_connection, Snackbar.LENGTH_LONG);
                    if (snackbar != null) {
                        snackbar.show();
                    }
                }
            }
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
        // When DeviceUtils.isDebug() is false, the load is cancelled on any certificate error;
        // otherwise the default WebViewClient handling applies.
        if (!DeviceUtils.isDebug()) {
            sslErrorHandler.cancel();
        } else {
            super.onReceivedSslError(view, sslErrorHandler, sslError);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled;
        // Only mailto links are handled here, and only when an activity can start the email
        // intent. Returning true keeps the web view from loading the link itself.
        if (activity != null && url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = DeviceUtils.createEmailIntent(
                    mailTo.getTo(),
                    mailTo.getSubject(),
                    mailTo.getBody(),
                    mailTo.getCc());
            activity.startActivity(intent);
            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }
        return handled;
    }
}

/*
 * Base fragment that shows a URL in a WebView and offers to open it in another app. Subclasses set
 * url, hideShareButton, webView and externalButton, then call setupWebView. The instance is
 * retained across configuration changes, and onPause saves the WebView state so a later
 * setupWebView restores the page instead of loading url again. openExternal reads the URL from the
 * button's tag, asks for confirmation, then pops this fragment off the back stack and starts a
 * view intent.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valnomex.helsingborgsdagblad.R;

public class WebFragment extends Fragment {

    public static String URL_KEY = "web_view_url";

    protected String url;
    protected boolean hideShareButton;
    protected WebView webView;
    protected ImageView externalButton;

    /**
     * Filled in onPause and read by setupWebView; it stays null until the first pause.
     */
    private Bundle savedState;

    /**
     * webView and externalButton must both be set before this call.
     */
    protected void setupWebView(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        final ActivityWebViewClient client = ActivityWebViewClient.create(getActivity());
        webView.setWebViewClient(client);

        // openExternal reads the URL from this tag, not from the url field.
        externalButton.setTag(url);

        // After a pause the saved history and page are restored; only a first setup loads url.
        if (savedState != null) {
            webView.restoreState(savedState);
        } else {
            webView.loadUrl(url);
        }

        if (hideShareButton){
            externalButton.setVisibility(View.GONE);
        }
    }

    protected void openExternal(final View btnView){
        if (btnView.getTag() != null && btnView.getTag() instanceof String) {
            String url = (String) btnView.getTag();
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
                url = "http://" + url;

            final String finalUrl = url;
            new AlertDialog
                    .Builder(getContext())
                    .setTitle(url)
                    .setMessage(getString(R.string.external_button_message))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops every back-stack entry down to and including the one named with
                            // WebFragment's simple name; nothing is popped unless a transaction
                            // was added under that name.
                            getFragmentManager().popBackStack(WebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                            try {
                                // When no app can handle the intent, the exception is logged and
                                // the user stays where they are.
                                startActivity(intent);
                            } catch (Exception e){
                                Logger.warn(e);
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps url, the flags and the saved Bundle across configuration changes, while
        // the views are created again.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new Bundle each pause replaces the earlier one, so only the latest WebView state is
        // kept.
        this.savedState = new Bundle();
        this.webView.saveState(savedState);
    }
}

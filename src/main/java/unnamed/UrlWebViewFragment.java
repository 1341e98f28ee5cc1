/*
 * Routes every URL through a callback that sets the cache mode from network availability, then
 * injects the polling script and JavaScript interface. After that it loads either the stored URL
 * or the HTML handed to the callback. As invoked here the callback receives null, so the stored
 * URL itself is loaded.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

/**
 * WebView fragment that injects the KD polling script and JS interface before loading its URL.
 */
public class UrlWebViewFragment extends WebViewFragment {

    @Override
    public void loadUrl(final String url, boolean useCache) {
        if (url != null) {

            // Stored in inherited fields because the posted runnable reads baseUrl later.
            this.baseUrl = url;
            this.useCache = useCache;

            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onValue(final String result) {

                    // Posted to the main looper because web view calls must run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {

                                // When offline, LOAD_CACHE_ELSE_NETWORK lets previously cached
                                // pages display.
                                if (ApiClient.isNetworkAvailable(getActivity())) {
                                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                                } else {
                                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                }

                                try {
                                    webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
                                    webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
                                    if (TextUtils.isEmpty(result)) {
                                        webView.loadUrl(baseUrl);
                                    } else {
                                        // The base URL still resolves relative links and sets the
                                        // page origin for the supplied HTML.
                                        webView.loadDataWithBaseURL(baseUrl, result, "text/html", "UTF-8", null);
                                    }
                                } catch (Exception e) {
                                    // Any failure is logged and the fragment closed rather than
                                    // leaving a half-loaded view.
                                    Logger.error(e);
                                    close();
                                }
                            }
                        }
                    });

                }
            };


            if (useCache) {
                callback.onValue(null);
            } else {
                callback.onValue(null);
            }


        }
    }
}

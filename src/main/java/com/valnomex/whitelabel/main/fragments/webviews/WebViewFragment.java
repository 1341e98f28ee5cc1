/*
 * A retained support fragment that shows fetched HTML in a WebView, which it creates once and
 * reattaches each time its view is rebuilt. loadUrl fetches the page through HttpClient, then on
 * the UI thread sets the cache mode from network state, injects a polling script and a JSInterface
 * bridge, and loads the HTML against the URL as base. Results the script passes to handleKD log
 * the user in on success, close the fragment and run the login callbacks. close plays an exit
 * animation, then pops the back stack and runs the close callbacks. First creation plays an enter
 * animation, and onDestroy clears the WebView cookies.
 */
package com.valnomex.whitelabel.main.fragments.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityWebViewClient;
import unnamed.ApiClient;
import unnamed.AnimationEndListener;
import unnamed.Credentials;
import unnamed.DeviceUtils;
import unnamed.HttpClient;
import unnamed.LoginManager;
import unnamed.Logger;
import org.androidannotations.api.UiThreadExecutor;
import unnamed.ValueCallback;

public class WebViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Read only when onCreateView builds the WebView, so changing it afterwards does not affect an
     * existing WebView.
     */
    private boolean zoomEnabled = true;

	/**
	 * baseUrl and useCache are stored by loadUrl and replayed by onCreateView when it creates the
	 * WebView.
	 */
	public String baseUrl;
	public boolean useCache;

    protected TextView backButton;
    protected ProgressBar progressBar;
    protected String title;

    public WebView webView;

    private ArrayList<Runnable> loginCallbacks;
    private ArrayList<Runnable> closeCallbacks;
    private JavaScriptInterface javaScriptInterface;

    /**
     * Retaining the instance keeps webView alive across configuration changes, so onCreateView
     * reattaches it instead of fetching the page again.
     */
    public WebViewFragment() { super(); setRetainInstance(true); }

    public JavaScriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before onCreateView the button does not exist yet, and the stored title is applied
        // there.
        if (backButton != null)
            backButton.setText(title);
    }

	@SuppressLint("AddJavascriptInterface")
	public void loadUrl(String url, final boolean useCache) {
		// A null or empty url is ignored and leaves baseUrl and useCache unchanged.
		if (!TextUtils.isEmpty(url)) {
			baseUrl = url;
			this.useCache = useCache;
			ValueCallback<String> callback = new ValueCallback<String>() {
				@Override
				public void onValue(final String result) {
					// If loadUrl runs before onCreateView, webView is null and the fetched HTML is
					// dropped, but baseUrl is kept so onCreateView fetches it again.
					if (webView != null) {
                        try {
                        UiThreadExecutor.runTask("", () ->
                        {
                            // With no network the WebView serves cached resources, even stale
                            // ones, before trying the network.
                            if (ApiClient.isNetworkAvailable(getActivity()))
                                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                            else
                                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                            try {
                                // Defines pollKD, which reads KD.getResult and passes any result
                                // as JSON to JSInterface.handleKD, retrying every 500 ms until a
                                // result has success set.
                                webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
                                // A fresh JavaScriptInterface is registered here, not the
                                // javaScriptInterface field, under the name the script calls.
                                webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
                                // Loading the HTML with baseUrl as base makes relative links and
                                // origin checks resolve against that URL.
                                webView.loadDataWithBaseURL(baseUrl, result, "text/html", "UTF-8", "");
                            }catch (Exception e ) {
                                Logger.error(e);
                                close();
                            }
                        }, 0L);}catch(Exception e){}
					}
				}
			};
			if (useCache)
				HttpClient.get("WebView", baseUrl, callback, null);
			else
				HttpClient.get("WebView", baseUrl, callback, null);
		}
	}


	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

    /**
     * Replaces any existing list, and a null array leaves the current list unchanged.
     */
    public void setLoginCallbacks(Runnable[] loginCallbacks) {
        if (loginCallbacks != null)
            this.loginCallbacks = new ArrayList<>(Arrays.asList(loginCallbacks));
    }

    /**
     * handleKD runs on the WebView's JavaScript bridge thread and calls close, so the animation is
     * posted to the main thread when needed.
     */
    public void close() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            closeWithAnimation();
        } else {
            UiThreadExecutor.runTask("", () -> closeWithAnimation(), 0L);
        }
    }

    /**
     * Appends to any callbacks already present, creating the list on first use.
     */
    public void addLoginCallbacks(final Runnable... runnables) {
        if (loginCallbacks == null)
            loginCallbacks = new ArrayList<>();
        loginCallbacks.addAll(Arrays.asList(runnables));
    }

    public void addCloseCallbacks( final Runnable... runnables) {
        if (closeCallbacks == null)
            closeCallbacks = new ArrayList<>();
        closeCallbacks.addAll(Arrays.asList(runnables));
    }

    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back_webview)
            close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // The view starts invisible and is shown by onViewCreated, directly or through the enter
        // animation.
        view.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        backButton = (TextView)view.findViewById(R.id.button_back_webview);
        backButton.setOnClickListener(this);

        if (title != null)
            backButton.setText(title);
        LinearLayout webViewHolder = (LinearLayout) view.findViewById(R.id.webView_holder);

        // The WebView is built only once because of the retained instance, and later calls just
        // move it into the new holder.
        if (webView == null) {
            Context context = getContext();
            // Falls back to the current activity, and with no context at all the fragment closes
            // and returns no view.
            if (context == null) {
                context = MainApplication.getCurrentActivity();
            }
            if (context == null) {
                close();
                return null;
            }
            javaScriptInterface = new JavaScriptInterface();
            webView = new WebView(context);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
            if (zoomEnabled) {
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
            }
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                    // The bar hides once loading reaches 100 and shows again for any later load
                    // below that.
                    if (newProgress >= 100)
                        progressBar.setVisibility(View.GONE);
                    else
                        progressBar.setVisibility(View.VISIBLE);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(ActivityWebViewClient.create(context).setFragment(this));
            try {
                // Replays a URL given before the view existed, and an empty baseUrl makes this a
                // no-op.
                loadUrl(baseUrl, useCache);
            } catch (Exception e) {
                Logger.error(e);
                close();
            }
        }
        // A view can have only one parent, so the old holder must have released the WebView first,
        // which onDestroyView does.
        webViewHolder.removeAllViews();
        webViewHolder.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // removeAllCookies exists only from Lollipop (API 21), so older versions use the
        // deprecated call. Both clear every cookie in the app's shared CookieManager, not just
        // this page's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().removeAllCookies(null);
        else
            CookieManager.getInstance().removeAllCookie();
	}

    @Override
    public void onDestroyView() {
        // Detaching the retained WebView from the outgoing layout lets the next onCreateView add
        // it to a new holder.
        if (getRetainInstance() && webView.getParent() instanceof ViewGroup)
            ((ViewGroup)webView.getParent()).removeView(webView);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // A null state means first creation, which gets the enter animation, while a restored
            // fragment just becomes visible.
            if (savedInstanceState == null)
                showWithAnimation();
            else
                view.setVisibility(View.VISIBLE);
        }
    }

    private void showWithAnimation() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            playEnterAnimation();
        } else {
            UiThreadExecutor.runTask("", () -> playEnterAnimation(), 0L);
        }
    }

    private void playEnterAnimation() {
        try {
            final View view = getView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                Animation animation;
                if (!DeviceUtils.isTablet(getContext())) {
                    animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
                    // Phones slide in from the bottom after 600 ms, and tablets fade in after 250
                    // ms.
                    animation.setStartOffset(600);
                } else {
                    animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    animation.setStartOffset(250);
                }
                animation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
                view.startAnimation(animation);
            }
        }catch(Exception e) {}
    }

    private void closeWithAnimation() {
        try {
            final View view = getView();
            if (view == null) {
                // With no view there is nothing to animate, so the back stack is popped at once
                // and the close callbacks are not run.
                getFragmentManager().popBackStack();
            }
            else {
                Animation animation;
                if (!DeviceUtils.isTablet(getContext())) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom);
                } else {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                }
                animation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // Only after the exit animation ends is the fragment popped and each
                            // non-null close callback run, in the order it was added.
                            view.setVisibility(View.INVISIBLE);
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null)
                                fragmentManager.popBackStack();
                            if (closeCallbacks != null) {
                                for (Runnable r : closeCallbacks) {
                                    if (r != null)
                                        r.run();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                view.startAnimation(animation);
            }
        }catch(Exception e ) {}
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void handleKD(String jsonData) {
            try {
                JSONObject json = new JSONObject(jsonData);
                // optString turns a boolean true into "true", so either a boolean or a string
                // success triggers the login path.
                if (json.optString("success").equals("true")) {
                    // A missing uid or token throws JSONException, which is logged, and no login
                    // happens.
                    String uid = json.getString("uid");
                    String token = json.getString("token");
                    // Login comes first, then close is posted to the UI thread, and the login
                    // callbacks run right away on the bridge thread.
                    LoginManager.getInstance().login(new Credentials(uid, token, Credentials.AccountType.User));
                    close();
                    if (loginCallbacks != null) {
                        for (Runnable r : loginCallbacks) {
                            r.run();
                        }
                    }
                } else {
                    // On failure, a non-empty message is shown as a short Snackbar if the fragment
                    // still has a view.
                    String errorMessage = json.optString("message", "");
                    if (!errorMessage.isEmpty()) {
                        View view = getView();
                        if (view != null) {
                            Snackbar.make(view, errorMessage, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
    }
}

package unnamed;

import android.os.Bundle;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

/**
 * WebView displaying the login screen.
 */
public class LoginWebViewFragment extends WebViewFragment {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Load the login screen.
        loadUrl(ApiClient.getBaseUrl() + "user/login", true);
    }

}

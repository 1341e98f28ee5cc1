package unnamed;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.valnomex.whitelabel.managers.store.model.Panel;

/**
 * Row showing a web panel with JavaScript enabled. Its height follows the panel's ratio to the
 * current width.
 */
public class PanelHolder extends BindableViewHolder {

    private WebView webView;

    public PanelHolder(View itemView) {
        super(itemView);
        webView = (WebView) itemView;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void bind(final Object obj, final Activity act) {
        if (obj instanceof Panel) {
            Panel panel = (Panel) obj;
            webView.loadUrl(panel.getUrl());
            // For example, width 1080 with ratio 0.5 gives a height of 540. A row not laid out yet
            // has no width, so the screen's width stands in for it.
            int width = webView.getWidth() > 0 ? webView.getWidth() : act.getResources().getDisplayMetrics().widthPixels;
            webView.getLayoutParams().height = (int) (width * panel.getHeightRatio());
        }
    }
}

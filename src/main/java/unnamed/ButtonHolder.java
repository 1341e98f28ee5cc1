/*
 * Shows one label on a button-shaped list row and tints it from the current theme; a null or empty
 * label removes the row from the layout instead.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public class ButtonHolder extends RecyclerView.ViewHolder {

    private Button button;

    public ButtonHolder(View itemView) {
        super(itemView);
        this.button = (Button) itemView;
    }

    public void bindText(String text) {
        if (button != null) {
            if (!TextUtils.isEmpty(text)) {
                button.setText(text);
                // Clearing the transformation method shows the text exactly as given, without any
                // case change the button style would otherwise apply.
                button.setTransformationMethod(null);
                button.setVisibility(View.VISIBLE);
                ReaderConfig config = SettingsManager.getInstance().getSettings(true);
                ThemeSettings theme = config.getTheme();
                Drawable drawable = button.getBackground();
                if (drawable != null) {
                    try {
                        // The background is multiplied by the theme's primary color; if that color
                        // string does not parse, the shadow below is skipped as well, because both
                        // sit in the same try.
                        drawable.setColorFilter(Color.parseColor(theme.getPrimaryColor()), PorterDuff.Mode.MULTIPLY);
                        if (theme.isDropShadow()) {
                            button.setShadowLayer(1f, 0, -3f, Color.BLACK);
                        }
                    } catch (Exception e) {
                        // Can not parse resource as color.
                        // Do not change color.
                    }
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }
}

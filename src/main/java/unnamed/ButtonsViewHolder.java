/*
 * Rebuilds a LinearLayout of store buttons each time a Buttons model is bound. It adds one
 * subscribe button when any subscriptions exist, then one button per external button. Each
 * inflated button is tagged with a type ("subscription" or "external") and the matching model, so
 * code reading those tags can tell the buttons apart. Layout direction and margins depend on
 * whether the device is a tablet.
 */
package unnamed;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.List;

public class ButtonsViewHolder extends BindableViewHolder {

    private LinearLayout container;

    public ButtonsViewHolder(View itemView) {
        super(itemView);
        // The item view itself is the container, so the holder's layout root must be a
        // LinearLayout or this cast fails.
        container = (LinearLayout) itemView;
    }

    private void addButton(View holder, boolean isTablet, float oneDp) {

        // The params come from inflating with the container as parent without attaching, so they
        // are already LinearLayout params. On a tablet the margins are 5 dp top and bottom and 10
        // dp right; at density 2.0 that is 10 px, 20 px and 10 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
        if (isTablet) {
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(0, (int) (5 * oneDp), (int) (10 * oneDp), (int) (5 * oneDp));
        } else {
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins((int) (5 * oneDp), (int) (5 * oneDp), (int) (5 * oneDp), (int) (5 * oneDp));
        }
        container.addView(holder, params);
    }

    @Override
    public void bind(Object data, Activity activity) {
        // Data of any other type leaves the container as it was.
        if (data instanceof Buttons) {
            Buttons buttons = (Buttons) data;

            LayoutInflater inflater = LayoutInflater.from(activity);
            boolean isTablet = DeviceUtils.isTablet(activity);

            // Clearing first stops a recycled holder from stacking new buttons on top of those
            // from an earlier bind.
            container.removeAllViews();
            if (isTablet) {
                container.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                container.setOrientation(LinearLayout.VERTICAL);
            }

            // Subscription
            List<Subscription> subscriptions = buttons.getSubscriptions();

            List<ExternalButton> externalButtons = buttons.getExternalButtons();
            // Pixels per dp at this display's density, used to scale every margin in addButton.
            float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

            if (subscriptions != null && !subscriptions.isEmpty()) {
                ButtonHolder holder = new ButtonHolder(inflater.inflate(R.layout.holder_store_button, this.container, false));
                holder.bindText(activity.getString(R.string.button_subscribe));
                addButton(holder.itemView, isTablet, oneDp);
                holder.itemView.setTag(R.id.button_type, "subscription");
                holder.itemView.setTag(R.id.button_value, buttons);
            }

            if (externalButtons != null && !externalButtons.isEmpty()) {
                for (ExternalButton button : buttons.getExternalButtons()) {
                    ButtonHolder holder = new ButtonHolder(inflater.inflate(R.layout.holder_store_button, this.container, false));
                    holder.bindText(button.getTitle());
                    addButton(holder.itemView, isTablet, oneDp);
                    holder.itemView.setTag(R.id.button_type, "external");
                    holder.itemView.setTag(R.id.button_value, button);
                }
            }
        }
    }
}

package unnamed;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;

/**
 * The progress dialog BaseActivity shows while something loads: a spinner, an optional title and
 * message, and a cancel button (only with an action) that runs the action. It cannot be dismissed
 * otherwise; the action or the owner dismisses it.
 */
public class MessageDialog extends AppCompatDialog {

    private final TextView titleView;
    private final TextView messageView;
    private final View cancelButton;
    private Runnable action;

    public MessageDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(false);
        titleView = (TextView) findViewById(R.id.message_dialog_title);
        messageView = (TextView) findViewById(R.id.message_dialog_message);
        TextView cancel = (TextView) findViewById(R.id.message_dialog_cancel);
        cancel.setText(R.string.cancel);
        cancelButton = cancel;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.run();
                }
            }
        });
        setHasAction(false);
    }

    /** A null or empty title or message is hidden. */
    public void setContent(String title, String message) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setHasAction(boolean hasAction) {
        cancelButton.setVisibility(hasAction ? View.VISIBLE : View.GONE);
    }

    public void setAction(Runnable action) {
        this.action = action;
    }
}

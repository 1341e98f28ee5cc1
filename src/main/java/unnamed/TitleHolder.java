/*
 * Shows a String row as plain title text; any other object leaves the previous text untouched.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;

public class TitleHolder extends BindableViewHolder {

    private TextView title;

    public TitleHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.issue_title);
    }

    @Override
    public void bind(final Object obj, final Activity act) {
        if (obj instanceof String) {
            title.setText((String) obj);
        }
    }
}

/*
 * Placeholder row for unknown view types; binding hides it whatever data is passed.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class EmptyHolder extends BindableViewHolder {
    public EmptyHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(final Object obj, final Activity act) {
        itemView.setVisibility(View.GONE);
    }
}

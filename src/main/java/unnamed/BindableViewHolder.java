package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder that can bind a given object to itself.
 */
public abstract class BindableViewHolder extends RecyclerView.ViewHolder {

    public BindableViewHolder(View itemView) {
        super(itemView);
        // Stores the holder on its item view so it can be recovered from the view.
        itemView.setTag(this);
    }

    public abstract void bind(Object object, Activity activity);

}

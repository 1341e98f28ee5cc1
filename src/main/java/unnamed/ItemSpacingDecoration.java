/*
 * Looks up each child's adapter position and view type in the adapter given to the constructor,
 * and offsets only type 5. With no adapter, no offsets are set.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds spacing to the left, right and bottom of items of view type 5 in the RecyclerView.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private RecyclerView.Adapter adapter;

    public ItemSpacingDecoration(int spacing, RecyclerView.Adapter adapter) {
        this.spacing = spacing;
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (adapter != null) {
            int position = parent.getChildAdapterPosition(view);
            int viewType = adapter.getItemViewType(position);
            // Offsets are in pixels, and the top offset keeps its incoming value.
            if (viewType == 5) {
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
            }
        }
    }
}

/*
 * Binds a Category to a section heading row: it shows the title, and it hides the whole row when
 * the category has no magazines.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.List;

public class CategoryHolder extends BindableViewHolder {

    private TextView title;
    private Button moreButton;

    /**
     * isMore decides once, at creation, whether the more button is shown; StoreAdapter uses
     * separate view types for the two cases, so a holder never needs to change it.
     */
    public CategoryHolder(View view, boolean isMore) {
        super(view);
        title = (TextView) view.findViewById(R.id.issue_title);
        moreButton = (Button) view.findViewById(R.id.category_more_button);
        moreButton.setVisibility(isMore ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bind(Object data, Activity activity) {
        if (data instanceof Category) {
            Category category = (Category) data;
            List<Magazine> issues = category.getMagazines();
            if (issues != null && !issues.isEmpty()) {
                itemView.setVisibility(View.VISIBLE);
                title.setText(category.getTitle() == null ? "" : category.getTitle());
                // The button carries the category id as its tag, so code given this button view
                // can tell which category it belongs to.
                moreButton.setTag(category.getId());
            } else {
                itemView.setVisibility(View.GONE);
            }
        }
    }
}

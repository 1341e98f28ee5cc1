package unnamed;

import com.valnomex.whitelabel.managers.store.model.Category;

/** Reply to a category page request; the category may be null even on success. */
public class CategoryResponse {
    private final boolean success;
    private final Category category;

    public CategoryResponse(boolean success, Category category) {
        this.success = success;
        this.category = category;
    }

    public boolean isSuccess() {
        return success;
    }

    public Category getCategory() {
        return category;
    }
}

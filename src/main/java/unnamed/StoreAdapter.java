/*
 * Turns a StoreObject into one flat list of RecyclerView rows, in this order: panels, headers,
 * buttons, then each category followed by its magazines. getItemViewType maps each row's class to
 * a number from 0 to 6, createHolder inflates the matching holder, and bindHolder hands the row
 * object and the activity to that holder. setStore must come first; it rebuilds the list and then
 * notifies the view. With several categories, each shows at most itemsPerCategory × the configured
 * group count of magazines, and only categories with more magazines than itemsPerCategory get the
 * more button.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Panel;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter {

    private StoreObject storeObject;

    /**
     * Passed to every bind call; this class never sets it, so it stays null unless a subclass
     * fills it.
     */
    protected Activity activity;

    /**
     * Null until reset or a rebuild runs; getItemCount counts that as zero rows.
     */
    private ArrayList<Object> items;
    /**
     * Changed only by setStore with a non-null group count. While it is still 0, categories in
     * multi-category mode show no magazines, and any non-empty category counts as having more.
     */
    private int itemsPerCategory;
    private Runnable onDataLoaded;
    /**
     * Written by each rebuild; it decides whether addMagazines appends and whether a category row
     * may show the more button.
     */
    private boolean singleCategory = false;

    protected StoreAdapter() {
    }


    /**
     * For example, 4 per category and 2 groups allow up to 8 magazines: a category of 5 shows 5,
     * and one of 12 shows 8. The group count from settings is raised to at least 1 before it
     * reaches here.
     */
    private int limitForCategory(Category category, int rows) {
        return Math.min(category.getMagazines().size(), itemsPerCategory * rows);
    }

    private boolean hasMore(Category cat) {
        return cat.getMagazines().size() > itemsPerCategory;
    }

    public StoreAdapter setOnDataLoaded(Runnable onDataLoaded) {
        this.onDataLoaded = onDataLoaded;
        return this;
    }

    public BindableViewHolder createHolder(ViewGroup parent, int viewType) {
        BindableViewHolder viewHolder;
        // Types 3 and 4 use the same layout and differ only in whether the more button is visible;
        // -1 or any other unknown type yields a bare, hidden EmptyHolder.
        switch (viewType) {
            case 0:
                viewHolder = new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_banner, parent, false));
                break;
            case 1:
                viewHolder = new TitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_label, parent, false));
                break;
            case 2:
                viewHolder = new ButtonsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_button_container, parent, false));
                break;
            case 3:
                viewHolder = new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category, parent, false), true);
                break;
            case 4:
                viewHolder = new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category, parent, false), false);
                break;
            case 5:
                viewHolder = new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue, parent, false));
                break;
            case 6:
                viewHolder = new PanelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_panel, parent, false));
                break;
            default:
                viewHolder = new EmptyHolder(new View(parent.getContext()));
        }

        return viewHolder;
    }

    public void reset() {
        this.storeObject = null;
        this.items = new ArrayList<>();
        notifyChanged();
    }

    public void setStore(StoreObject storeObject){
        setStore(storeObject, null);
    }

    /**
     * A null store is ignored entirely: nothing is rebuilt or notified, and only the group count
     * may change.
     */
    public void setStore(StoreObject storeObject, Integer numberOfGroups) {
        if (numberOfGroups != null) {
            itemsPerCategory = numberOfGroups;
        }
        if (storeObject != null) {
            this.storeObject = storeObject;
            rebuildItems(new Runnable() {
                @Override
                public void run() {
                    notifyChanged();
                }
            });
        }
    }

    public void addMagazines(List<Magazine> magazines) {
        // Appends only when the last rebuild found exactly one category, extending that single
        // list; otherwise the magazines are dropped.
        if (magazines != null && singleCategory) {
            this.items.addAll(magazines);
            notifyChanged();
        }
    }

    public void bindHolder(BindableViewHolder holder, final int position) {
        // A failing bind is logged, so one bad row does not stop the rest of the list from
        // binding.
        try {
            holder.bind(items.get(position), activity);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Runs each time the last position is bound, so scrolling back to the end fires it again.
        if (onDataLoaded != null && position == getItemCount() - 1) {
            onDataLoaded.run();
        }
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    protected void rebuildItems(Runnable runnable) {
        // The list is replaced before it is filled, and the runnable runs only when a store is
        // present.
        items = new ArrayList<>();
        if (storeObject != null) {
            List<Panel> panel = storeObject.getPanels();
            if (panel != null && !panel.isEmpty()) {
                items.addAll(panel);
            }

            Headers headers = storeObject.getHeaders();
            if (headers != null) {
                items.add(headers);
            }

            if (storeObject.hasButtons()) {
                items.add(storeObject.getButtons());
            }
            List<Category> categories = storeObject.getCategories();
            if (categories != null && !categories.isEmpty()) {

                // A single category lists every magazine without a limit; its row then gets type
                // 4, so it has no more button.
                if (categories.size() == 1) {
                    // If single category
                    singleCategory = true;
                    Category category = categories.get(0);
                    items.add(category);
                    for (Magazine magazine : category.getMagazines()) {
                        items.add(magazine);
                    }
                } else {
                    singleCategory = false;
                    int numberOfGroups = Math.max(SettingsManager.getInstance().getSettings(true).getNumberOfGroups(), 1);

                    // Look through all categories
                    for (int i = 0; i < categories.size(); i++) {
                        Category category = categories.get(i);
                        items.add(category);

                        // Add limited number of issues
                        int limit = limitForCategory(category, numberOfGroups);
                        for (int j = 0; j < limit; j++) {
                            items.add(category.getMagazines().get(j));
                        }
                    }
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end, or any lookup failure, become -1, which createHolder turns into
        // an EmptyHolder.
        if (position >= items.size()) {
            return -1;
        }

        Object object = null;
        try {
            object = items.get(position);
        } catch (Exception e) {
            return -1;
        }
        if (object instanceof Panel) {
            return 6;
        } else if (object instanceof Headers) {
            return 0;
        } else if (object instanceof String) {
            return 1;
        } else if (object instanceof Buttons) {
            return 2;
        } else if (object instanceof Category) {
            Category category = (Category) object;
            // For example, with 4 per category, a category of 5 magazines gets type 3 in
            // multi-category mode.
            if (hasMore(category) && !singleCategory) {
                return 3;
            } else {
                return 4;
            }
        } else if (object instanceof Magazine) {
            return 5;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BindableViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

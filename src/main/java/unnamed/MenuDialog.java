/*
 * Items go into a MenuBuilder that the caller fills through getMenu. show turns each visible item
 * into one text row at the moment it is called, so changes made after show appear only on the next
 * show. Instances come only from Builder, which hands over the listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu that slides up from the bottom. The caller fills getMenu(); a tap on a row reports the
 * item's id to the listener as "which" and closes the dialog.
 */
public class MenuDialog extends BottomSheetDialog {

    private final Menu menu;
    private DialogInterface.OnClickListener listener;

    private MenuDialog(Context context) {
        super(context);
        menu = new MenuBuilder(context);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void show() {
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Rows follow the menu's item order; hidden items are left out entirely rather than
        // greyed.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            // Inflated with rows as parent but not attached, so the row gets layout params from
            // rows before addView.
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, rows, false);
            row.setText(item.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(MenuDialog.this, item.getItemId());
                    }
                    // The dialog closes after every tap, also when no listener is set.
                    dismiss();
                }
            });
            rows.addView(row);
        }
        // Replaces any content from an earlier show, so rows are never doubled when show runs
        // again.
        setContentView(rows);
        super.show();
    }

    public static class Builder {
        private final Context context;
        private DialogInterface.OnClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnItemClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public MenuDialog build() {
            MenuDialog dialog = new MenuDialog(context);
            dialog.listener = listener;
            return dialog;
        }
    }
}

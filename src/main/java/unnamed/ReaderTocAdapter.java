/*
 * Builds a TocAdapter through a static factory and assigns the given context to the inherited
 * context field, which TocAdapter's constructor leaves unset.
 */
package unnamed;

import android.content.Context;

public final class ReaderTocAdapter extends TocAdapter {
    private Context hostContext;

    public static ReaderTocAdapter create(Context context) {
        return new ReaderTocAdapter(context);
    }

    private ReaderTocAdapter(Context context) {
        super(context);
        hostContext = context;
        initContext();
    }

    private void initContext() {
        context = hostContext;
    }
}

package app.actionbar;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.Collections;

/** The item list of a dialog: one text row per item; ids are the positions. */
public final class ItemAdapter extends ArrayAdapter<CharSequence> {
    public ItemAdapter(Context context, int layout, int textId, CharSequence[] items) {
        super(context, layout, textId, items == null ? Collections.emptyList() : Arrays.asList(items));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

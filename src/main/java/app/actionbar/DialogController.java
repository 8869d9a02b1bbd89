/*
 * Holds a dialog's parts from construction until layout. ThemedDialog makes one per dialog, and
 * its onCreate reads the title, icon, list view, adapter and checked item from here. It stores the
 * title TextView it builds back into titleView.
 */
package app.actionbar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** The parts of a ThemedDialog: title, icon, item list and the item layouts. */
public final class DialogController {
    public final Context context;
    public final DialogInterface dialog;
    public View customTitleView;
    public CharSequence title;
    public TextView titleView;
    public Drawable icon;
    public int iconId;
    public ImageView iconView;
    /**
     * Framework layouts, the same for every controller: the list container, a plain item row and a
     * single-choice row.
     */
    public final int listLayout = android.R.layout.list_content;
    public final int listItemLayout = android.R.layout.select_dialog_item;
    public final int singleChoiceItemLayout = android.R.layout.select_dialog_singlechoice;
    public ListAdapter adapter;
    /**
     * -1 means no item is checked; onCreate checks an item only when this is above -1.
     */
    public int checkedItem = -1;
    public ListView listView;

    public DialogController(Context context, DialogInterface dialog) {
        this.context = context;
        this.dialog = dialog;
    }
}

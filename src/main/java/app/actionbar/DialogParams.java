/*
 * Collects a dialog's settings before the ThemedDialog exists. ItemClickListener reads
 * onClickListener and isSingleChoice on every item click.
 */
package app.actionbar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

/** What a dialog builder collects before the ThemedDialog is made. */
public final class DialogParams {
    public final Context context;
    public final LayoutInflater inflater;
    public View customTitleView;
    public CharSequence title;
    public Drawable icon;
    public ListAdapter adapter;
    /**
     * When false, a click on an item also dismisses the dialog; when true the dialog stays open.
     */
    public boolean isSingleChoice;
    /**
     * -1 stands for no checked item, as in DialogController.
     */
    public int checkedItem = -1;
    public DialogInterface.OnClickListener onClickListener;
    public DialogInterface.OnKeyListener onKeyListener;

    public DialogParams(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}

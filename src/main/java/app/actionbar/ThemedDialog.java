/*
 * An alert dialog built in code. The constructor picks a theme through resolveDialogTheme and
 * creates the DialogController, and onCreate stacks the controller's title and list vertically in
 * a LinearLayout set as the content. The controller's fields must be filled before the dialog is
 * first created, since onCreate reads them only then.
 */
package app.actionbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A themed alert dialog: controller holds its title, icon and item list, which onCreate lays out.
 */
public class ThemedDialog extends Dialog {
    public final DialogController controller;

    public ThemedDialog(Context context, int theme) {
        super(context, resolveDialogTheme(context, theme));
        // getContext() is the themed context the superclass built, so views made from it use the
        // resolved theme.
        this.controller = new DialogController(getContext(), this);
    }

    /** theme when it names a resource, else the context theme's alert dialog theme. */
    public static int resolveDialogTheme(Context context, int theme) {
        // A resource id keeps its package in the top byte, so any real id is nonzero there:
        // 0x7f0c0001 gives 0x7f and is returned as is, while 0 gives 0 and falls back to the theme
        // attribute.
        if (((theme >>> 24) & 0xFF) >= 1) {
            return theme;
        }
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId names the theme itself; if the attribute is unset it
        // stays 0.
        context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogController c = controller;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // A custom title view wins over the text title; with neither, no title row is added.
        if (c.customTitleView != null) {
            content.addView(c.customTitleView);
        } else if (c.title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(c.title);
            // The icon is drawn at the title's start, and only in the text-title case.
            if (c.icon != null) titleView.setCompoundDrawablesWithIntrinsicBounds(c.icon, null, null, null);
            c.titleView = titleView;
            content.addView(titleView);
        }
        if (c.listView != null) {
            if (c.adapter != null) c.listView.setAdapter(c.adapter);
            // Checks the item after the adapter is set; -1 leaves nothing checked.
            if (c.checkedItem > -1) c.listView.setItemChecked(c.checkedItem, true);
            content.addView(c.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
    }

    /** superDispatchKeyEvent: the key goes to the window without the dialog's own handling. */
    public final boolean k(KeyEvent event) {
        // Calls Dialog's implementation directly, so any dispatchKeyEvent override in a subclass
        // is skipped.
        return super.dispatchKeyEvent(event);
    }
}

/*
 * A transparent Spinner that opens a category dialog from MapUtils.showCategoryDialog instead of
 * the platform dropdown. setItems stores the option JSON and display items, and performClick opens
 * the dialog preselected on the key at the current position. The dialog is kept in a field, so a
 * click while it is showing is ignored and detaching from the window dismisses it. Clicks do
 * nothing until items and keys are non-empty and equal in size.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public final class CollectionCategorySpinner extends Spinner {
    public final String title;
    public final List<String> keys;
    public List items = Collections.emptyList();
    public JSONArray options;
    public Dialog dialog;

    public CollectionCategorySpinner(Context context, String title, ArrayList<String> keys) {
        super(context);
        this.title = title;
        this.keys = keys;
        setBackgroundColor(Color.TRANSPARENT);
        setTag("collection-category-select");
    }

    public void setItems(JSONArray options, ArrayList items) {
        this.options = options;
        // The list is copied here, so later changes to the caller's list cannot upset the size
        // check in performClick.
        this.items = new ArrayList<>(items);
        Context context = getContext();
        setAdapter(new DropdownAdapter(context, this.items, context));
    }

    @Override
    public void onDetachedFromWindow() {
        if (dialog != null) dialog.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        if (!isEnabled() || keys.isEmpty() || items.size() != keys.size()) return false;
        if (dialog != null && dialog.isShowing()) return false;
        int selected = getSelectedItemPosition();
        // With nothing selected, getSelectedItemPosition gives -1, so the dialog opens with a null
        // key.
        String selectedKey = selected >= 0 && selected < keys.size() ? keys.get(selected) : null;
        dialog = MapUtils.showCategoryDialog(
            getContext(),
            title,
            options,
            keys,
            items,
            selectedKey,
            new app.input.CallbackDispatcher(10, this)
        );
        return true;
    }
}

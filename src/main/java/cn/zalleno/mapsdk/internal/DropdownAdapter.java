/*
 * ArrayAdapter of strings for spinners, with one of two modes chosen by the constructor. Mode 0,
 * built with a CollectionPageView, draws both the closed view and the dropdown rows itself through
 * buildItemView, sized with that page's dp conversion. Mode 1, built with a second Context, keeps
 * ArrayAdapter's own dropdown rows and draws only the closed view, through MapUtils.createLabel.
 * Neither mode reuses the recycled view passed in.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class DropdownAdapter extends ArrayAdapter {
    public final int n;
    public final Object obj;

    public DropdownAdapter(CollectionPageView collectionPageView, Context context, List list) {
        super(context, android.R.layout.simple_spinner_item, list);
        this.n = 0;
        this.obj = collectionPageView;
    }

    /**
     * Creates a new single-line label, ellipsized at the end, with 8 dp of side padding and a
     * minimum height of 48 dp. In the closed view only the first item has its '›' marks removed
     * and is then trimmed, so "All ›" shows as "All". Other items and all dropdown rows appear as
     * given, and dropdown rows get a white background.
     */
    public TextView buildItemView(int i, boolean z) {
        TextView label = new TextView(getContext());
        String item = (String) getItem(i);
        label.setText(!z && i == 0 ? item.replace("›", "").trim() : item);
        label.setTextSize(14.0f);
        label.setTextColor(-14469813);
        label.setGravity(16);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        CollectionPageView o = (CollectionPageView) this.obj;
        label.setPadding(o.dp(8), 0, o.dp(8), 0);
        label.setMinHeight(o.dp(48));
        if (z) {
            label.setBackgroundColor(-1);
        }
        return label;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        switch (this.n) {
            case 0:
                return buildItemView(i, true);
            default:
                return super.getDropDownView(i, view, viewGroup);
        }
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.n) {
            case 0:
                return buildItemView(i, false);
            default:
                // In mode 1, every item's closed view has '›' removed and is trimmed, not just the
                // first item, and the minimum height is 44 dp.
                TextView labelValue = MapUtils.createLabel(
                        (Context) this.obj,
                        ((String) getItem(i)).replace("›", "").trim(),
                        14,
                        -14404021,
                        false
                );
                labelValue.setSingleLine(true);
                labelValue.setEllipsize(TextUtils.TruncateAt.END);
                labelValue.setPadding(
                        MapUtils.dpToPx((Context) this.obj, 8),
                        0,
                        MapUtils.dpToPx((Context) this.obj, 8),
                        0
                );
                labelValue.setMinHeight(MapUtils.dpToPx((Context) this.obj, 44));
                return labelValue;
        }
    }

    /**
     * Mode 1 constructor: context backs the adapter itself, while context2 is used for label
     * styling and dp conversion.
     */
    public DropdownAdapter(Context context, List list, Context context2) {
        super(context, android.R.layout.simple_spinner_item, list);
        this.n = 1;
        this.obj = context2;
    }
}

/*
 * Adjusts an AlertDialog's buttons and text once it is on screen. Mode 0 disables the positive
 * button and gives the neutral button its own click handler. Any other mode restyles the dialog as
 * a bottom dialog, with uniform button sizes and set title and message typography. Each
 * constructor fixes both mode and the runtime type of target, and onShow casts target by mode, so
 * the two must stay paired.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.MapUtils;
import app.examples.menu.ClickActionHandler;
import app.navigation.NavigationHelper;

/**
 * Runs extra setup once the dialog is shown, since AlertDialog buttons only exist after show();
 * mode 0 targets a NavigationFragment, mode 1 a Context.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object target;
    public final AlertDialog dialog;

    public DialogShowListener(NavigationFragment fragment, AlertDialog dialog) {
        this.mode = 0;
        this.target = fragment;
        this.dialog = dialog;
    }

    public DialogShowListener(AlertDialog dialog, Context context) {
        this.mode = 1;
        this.dialog = dialog;
        this.target = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Object obj = this.target;
        AlertDialog alertDialog = this.dialog;
        switch (this.mode) {
            case 0:
                NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
                NavigationFragment mapFragment = (NavigationFragment) obj;
                // -1 is the positive button and -3 the neutral one.
                alertDialog.getButton(-1).setEnabled(false);
                // A listener set directly on the button replaces the dialog's own click handling,
                // so pressing the neutral button does not dismiss the dialog by itself;
                // ClickActionHandler kind 3 decides.
                alertDialog.getButton(-3).setOnClickListener(new ClickActionHandler(mapFragment, 3, alertDialog));
                return;
            default:
                Context context = (Context) obj;
                MapUtils.setupBottomDialog(alertDialog, -2);
                // Goes through positive, negative and neutral. A button the dialog was built
                // without returns null and is skipped.
                for (int i : new int[]{-1, -2, -3}) {
                    Button button = alertDialog.getButton(i);
                    if (button != null) {
                        // The original colors are captured so the neutral button can get them back
                        // after styleButton. Only the positive button is styled with true.
                        ColorStateList textColors = button.getTextColors();
                        boolean z = true;
                        if (i != -1) {
                            z = false;
                        }
                        MapUtils.styleButton(button, z);
                        if (i == -3) {
                            button.setTextColor(textColors);
                        }
                        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                        // Height 48 dp, left margin 8 dp, top and bottom margins 4 dp. Margins
                        // apply only when the params support them.
                        layoutParams.height = MapUtils.dpToPx(context, 48);
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                            marginLayoutParams.leftMargin = MapUtils.dpToPx(context, 8);
                            marginLayoutParams.topMargin = MapUtils.dpToPx(context, 4);
                            marginLayoutParams.bottomMargin = MapUtils.dpToPx(context, 4);
                        }
                        button.setLayoutParams(layoutParams);
                        button.setMinWidth(MapUtils.dpToPx(context, 80));
                        // Turning off baseline alignment lines the buttons up by their bounds
                        // rather than by text baseline.
                        if (button.getParent() instanceof LinearLayout) {
                            ((LinearLayout) button.getParent()).setBaselineAligned(false);
                        }
                    }
                }
                // The framework title view is looked up by name at runtime. An unknown id yields
                // 0, findViewById then gives null, and the null check skips styling.
                TextView textView = (TextView) alertDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
                if (textView != null) {
                    // The title is 17 sp medium weight; the message gets 14 sp in the same color.
                    textView.setTextSize(17.0f);
                    textView.setTextColor(-14404021);
                    textView.setTypeface(Typeface.create("sans-serif-medium", 0));
                }
                TextView textView2 = (TextView) alertDialog.findViewById(android.R.id.message);
                if (textView2 != null) {
                    textView2.setTextSize(14.0f);
                    textView2.setTextColor(-14404021);
                    return;
                }
                return;
        }
    }
}

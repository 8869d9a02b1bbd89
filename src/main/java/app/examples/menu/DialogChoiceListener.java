/*
 * Applies a night-mode value picked from a three-entry dialog: which indexes a fixed array, and
 * the result goes to AppLocaleStore.applyNightMode, with every kind using the same array.
 */
package app.examples.menu;

import android.content.DialogInterface;

import app.actionbar.AppLocaleStore;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogChoiceListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // Mode values for the three dialog entries, in list order.
                int[] modes = {-1, 1, 2};
                // Entries 0, 1 and 2 map to -1, 1 and 2; for example, the second entry applies 1,
                // and any other index throws.
                int mode = modes[which];
                AppLocaleStore.applyNightMode(mode);
                break;
            }
            default: {
                int[] modes = {-1, 1, 2};
                int mode = modes[which];
                AppLocaleStore.applyNightMode(mode);
                break;
            }
        }
    }
}

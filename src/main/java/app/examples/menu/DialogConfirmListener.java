/*
 * Handles the location consent dialog's button. It records consent on the main activity first,
 * then starts locating in one-shot or continuous mode, as stored at construction.
 */
package app.examples.menu;

import android.content.DialogInterface;

import cn.zalleno.examples.general.MainActivity;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean continuous;

    public DialogConfirmListener(MainActivity mainActivity, boolean z) {
        this.activity = mainActivity;
        this.continuous = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity2 = this.activity;
        mainActivity2.locationConsent = true;
        mainActivity2.startLocating(this.continuous);
    }
}

package menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Posted when the work a dialog started has finished. Kind 1: the dialog's positive button,
 * disabled while the work ran, is enabled again if the dialog is still shown.
 */
public final class DialogFinishTask implements Runnable {
    public final int kind;
    public final Dialog dialog;

    public DialogFinishTask(int kind, Dialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        if (kind == 1 && dialog.isShowing() && dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) button.setEnabled(true);
        }
    }
}

/*
 * Background job that sends the edited record fields to the collection service and reports back to
 * the dialog on the main thread. SubmitClickListener builds the change object, disables the dialog
 * controls and queues this task on host.executor. Results are posted through host.mainHandler, so
 * all view work stays off this worker thread.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.navigation2.StyleApplyTask;

import org.json.JSONObject;

public final class SaveRecordTask implements Runnable {
    public final CollectionPageView2 host;
    public final String mineName;
    /**
     * Holds the change object built by SubmitClickListener, not the full loaded record.
     */
    public final JSONObject recordJson;
    public final AlertDialog dialog;
    public final Context context;
    public final LanguageNameInputView languageStore;
    public final CollectionCategorySpinner categorySpinner;
    public final EditText levelsInput;
    public final Button confirmButton;
    public final Button cancelButton;
    public final ImageButton closeButton;
    public final TextView messageView;

    public SaveRecordTask(CollectionPageView2 host, String mineName, JSONObject recordJson, AlertDialog dialog,
                          Context context, LanguageNameInputView languageStore,
                          CollectionCategorySpinner categorySpinner, EditText levelsInput,
                          Button confirmButton, Button cancelButton, ImageButton closeButton, TextView messageView) {
        this.host = host;
        this.mineName = mineName;
        this.recordJson = recordJson;
        this.dialog = dialog;
        this.context = context;
        this.languageStore = languageStore;
        this.categorySpinner = categorySpinner;
        this.levelsInput = levelsInput;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.closeButton = closeButton;
        this.messageView = messageView;
    }

    @Override
    public void run() {
        final String mineName = this.mineName;
        final JSONObject recordJson = this.recordJson;
        final AlertDialog dialog = this.dialog;
        final Context context = this.context;
        final Handler handler = host.mainHandler;
        try {
            // Blocking request. mineName is escaped into one path segment, as CaptureSaveTask
            // writes it, and any exception takes the failure branch.
            CollectionSession.request(host.title, "/mine/" + Uri.encode(mineName), recordJson, false);
            // On success the dialog is handed to TaskRunnable 14 on the main thread.
            handler.post(new app.navigation2.TaskRunnable(host, dialog, context, 14));
        } catch (Exception error) {
            // On failure, StyleApplyTask receives every control that SubmitClickListener disabled,
            // plus the error, and runs on the main thread.
            handler.post(new StyleApplyTask(
                    host, languageStore, categorySpinner, levelsInput,
                    dialog, confirmButton, cancelButton, closeButton, messageView, error, 1));
        }
    }
}

/*
 * Click handler for the dialog's save button. It checks the name, builds a change object from the
 * inputs, locks the dialog and starts SaveRecordTask on host.executor. Any error while building
 * the change object is shown in messageView and leaves every control enabled, since locking
 * happens only after building succeeds.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SubmitClickListener implements View.OnClickListener {
    public final CollectionPageView2 host;
    public final LanguageNameInputView languageStore;
    public final TextView messageView;
    public final JSONObject recordJson;
    public final boolean hasCategory;
    public final boolean hasLevels;
    public final List categories;
    public final CollectionCategorySpinner categorySpinner;
    public final EditText levelsInput;
    public final AlertDialog dialog;
    public final Button confirmButton;
    public final Button cancelButton;
    public final ImageButton closeButton;
    public final String mineName;
    public final Context context;

    public SubmitClickListener(CollectionPageView2 host, LanguageNameInputView languageStore, TextView messageView,
                        JSONObject recordJson, boolean hasCategory, boolean hasLevels, ArrayList categories,
                        CollectionCategorySpinner categorySpinner, EditText levelsInput, AlertDialog dialog,
                        Button confirmButton, Button cancelButton, ImageButton closeButton, String mineName,
                        Context context) {
        this.host = host;
        this.languageStore = languageStore;
        this.messageView = messageView;
        this.recordJson = recordJson;
        this.hasCategory = hasCategory;
        this.hasLevels = hasLevels;
        this.categories = categories;
        this.categorySpinner = categorySpinner;
        this.levelsInput = levelsInput;
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.closeButton = closeButton;
        this.mineName = mineName;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        final CollectionPageView2 host = this.host;
        final LanguageNameInputView languageStore = this.languageStore;
        final JSONObject recordJson = this.recordJson;
        final boolean hasCategory = this.hasCategory;
        final boolean hasLevels = this.hasLevels;
        final List categories = this.categories;
        final CollectionCategorySpinner categorySpinner = this.categorySpinner;
        final EditText levelsInput = this.levelsInput;
        final AlertDialog dialog = this.dialog;
        final Button confirmButton = this.confirmButton;
        final Button cancelButton = this.cancelButton;
        final ImageButton closeButton = this.closeButton;
        final String mineName = this.mineName;
        final Context context = this.context;
        final TextView messageView = this.messageView;
        // An empty name shows a prompt and returns before anything is built or disabled.
        if (languageStore.isNameEmpty()) {
            messageView.setText(host.localize("\u8bf7\u8f93\u5165\u540d\u79f0"));
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        try {
            // name holds the default language's entry from the names map, and a missing entry
            // becomes an empty string through optString. recordVersion is copied from the loaded
            // record; if it is missing, getString throws and control lands in the catch.
            final JSONObject changes = new JSONObject()
                    .put("name", languageStore.toJson().optString(languageStore.pickDefaultLanguage()))
                    .put("names", languageStore.toJson())
                    .put("defaultLanguage", languageStore.pickDefaultLanguage())
                    .put("recordVersion", recordJson.getString("recordVersion"));
            // Category is also sent whenever levels are, taken from categories at the spinner's
            // selected position; a position out of range throws into the catch.
            if (hasCategory || hasLevels) {
                changes.put("category", categories.get(categorySpinner.getSelectedItemPosition()));
            }
            if (hasLevels) {
                // Empty levels input sends JSON null. Non-numeric text makes parseInt throw
                // NumberFormatException, which is caught and shown.
                changes.put("levels", levelsInput.length() == 0 ? JSONObject.NULL
                        : Integer.parseInt(levelsInput.getText().toString()));
            }
            // Every input and button is disabled and the dialog made non-cancelable, so no second
            // save can start while this one runs.
            languageStore.setInputsEnabled(false);
            categorySpinner.setEnabled(false);
            levelsInput.setEnabled(false);
            dialog.setCancelable(false);
            confirmButton.setEnabled(false);
            cancelButton.setEnabled(false);
            closeButton.setEnabled(false);
            confirmButton.setText(host.localize("\u6b63\u5728\u4fdd\u5b58…"));
            messageView.setVisibility(View.GONE);
            // The request runs off the main thread, and SaveRecordTask reports the result back
            // through host.mainHandler.
            host.executor.execute(new SaveRecordTask(host, mineName, changes, dialog, context, languageStore,
                    categorySpinner, levelsInput, confirmButton, cancelButton, closeButton, messageView));
        } catch (Exception error) {
            // Build errors get an explicit text color here, unlike the empty-name prompt, which
            // keeps messageView's current color.
            messageView.setText(MapRouteUtils.errorMessage(host.getContext(), error));
            messageView.setTextColor(0xffb45338);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}

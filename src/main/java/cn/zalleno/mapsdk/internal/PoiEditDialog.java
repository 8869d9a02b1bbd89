/*
 * Builds and shows a dialog for editing one POI's name and category or deleting it, then loads the
 * record in the background. Load, save and delete run one at a time on a single-thread executor;
 * failures go to showError, which records whether a login or a conflict recheck is needed and
 * relabels the positive button. setBusy keeps the inputs and buttons consistent with the busy,
 * loaded, conflict and login state, and must run on the main thread like all view updates here.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class PoiEditDialog {
    public final Context context;
    public final String apiKey;
    public final long poiId;
    public final Consumer onResult;
    /**
     * Bound to the main looper, so work posted here may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs load, save and delete in submission order, so requests never
     * overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final TextView statusView;
    public final EditText nameInput;
    public final CollectionCategorySpinner categorySpinner;
    public final AlertDialog editDialog;
    /**
     * Category codes parallel to the spinner's items; on save the spinner position indexes this
     * list.
     */
    public final ArrayList<String> categories = new ArrayList<>();
    public AlertDialog dialog;
    public boolean busy;
    public boolean needsLogin;
    public boolean hasConflict;
    public boolean destroyed;
    /**
     * The loaded POI JSON; while null, setBusy keeps the edit fields and the delete button
     * disabled.
     */
    public org.json.JSONObject poiData;

    public PoiEditDialog(
            Context context,
            String apiKey,
            long poiId,
            PoiSaveCallback onResult
    ) {
        this.context = context;
        this.apiKey = apiKey;
        this.poiId = poiId;
        this.onResult = onResult;
        CollectionSession.init(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = MapUtils.dpToPx(context, 16);
        body.setPadding(padding, padding, padding, padding);
        statusView = new TextView(context);
        body.addView(statusView);
        TextView nameLabel = new TextView(context);
        nameLabel.setText(MapRouteUtils.localize(context, "地点名称"));
        body.addView(nameLabel);
        nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        MapUtils.styleEditText(nameInput);
        nameInput.setHint(MapRouteUtils.localize(context, "地点名称"));
        // Caps input at 255 characters, the same limit saveOrDelete checks after trimming.
        nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
        body.addView(
                nameInput,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        MapUtils.dpToPx(context, 44)
                )
        );
        categorySpinner =
                new CollectionCategorySpinner(context, "POI", categories);
        LinearLayout.LayoutParams spinnerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        MapUtils.dpToPx(context, 44)
                );
        spinnerParams.topMargin = MapUtils.dpToPx(context, 8);
        body.addView(
                MapUtils.createFilterRow(
                        context,
                        MapRouteUtils.localize(context, "地点类型"),
                        categorySpinner
                ),
                spinnerParams
        );
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        scroll.addView(body);
        // The buttons get null listeners here and are replaced after show, because AlertDialog
        // only creates its buttons once shown and its default handling would dismiss the dialog on
        // every click.
        editDialog = new ViewDialogBuilder(context, context)
                .setTitle(MapRouteUtils.localize(context, "编辑地点") + " #" + poiId)
                .setView(scroll)
                .setPositiveButton(MapRouteUtils.localize(context, "保存"), null)
                .setNeutralButton(MapRouteUtils.localize(context, "删除地点"), null)
                .setNegativeButton(MapRouteUtils.localize(context, "取消"), null)
                .create();
        editDialog.setOnDismissListener(new app.navigation2.DismissHandler(4, this));
        editDialog.show();
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new DialogClickListener2(this, context, 0));
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(0xFFC62828);
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new DialogClickListener2(this, context, 1));
        // Loading starts only after show, because setBusy reads the dialog buttons, which exist
        // only from then on.
        loadPoi();
    }

    public final void loadPoi() {
        // Everything stays disabled until the load task reports back.
        setBusy(true);
        statusView.setText(
                MapRouteUtils.localize(context, "正在读取地点资料…")
        );
        executor.execute(new tasks.ActionRunnable(22, this));
    }

    public final void saveOrDelete(boolean delete) {
        try {
            String name = nameInput.getText().toString().trim();
            // Delete skips the name check; save needs 1 to 255 characters after trimming, so a
            // name of three spaces fails as empty. The exception lands in showError below.
            if (!delete && (name.isEmpty() || name.length() > 255)) {
                throw new IllegalArgumentException(
                        MapRouteUtils.localize(context, "请输入 1 至 255 字的地点名称")
                );
            }
            // Both save and delete send the loaded updatedAt; if poiData was never loaded, the
            // resulting exception is caught below and shown as an error.
            org.json.JSONObject body =
                    new org.json.JSONObject()
                            .put("updatedAt", poiData.getString("updatedAt"));
            if (!delete) {
                body.put("name", name).put(
                        "category",
                        categories.get(categorySpinner.getSelectedItemPosition())
                );
            }
            setBusy(true);
            statusView.setText(
                    MapRouteUtils.localize(
                            context,
                            delete ? "正在删除…" : "正在保存…"
                    )
            );
            // The request body built above goes to the single worker thread together with the
            // delete flag.
            executor.execute(new app.map.BackgroundTask(this, delete, body, 2));
        } catch (Exception error) {
            showError(error);
        }
    }

    public final void showError(Exception error) {
        // Once destroyed is set, errors are ignored and no views are updated.
        if (destroyed) return;
        // Both flags are recomputed from each error: an OpusIOException means login is needed, an
        // HTTP 409 means a conflict, and any other error clears both.
        needsLogin = error instanceof OpusIOException;
        hasConflict =
                error instanceof HttpStatusException
                        && ((HttpStatusException) error).statusCode == 409;
        // When errorMessage returns null, the generic retry text is shown instead.
        statusView.setText(
                needsLogin
                        ? MapRouteUtils.localize(
                                context,
                                "请使用已获批维护权限的账号登录"
                        )
                        : MapRouteUtils.localize(context, "未完成：") + Objects.toString(
                                MapRouteUtils.errorMessage(context, error),
                                MapRouteUtils.localize(context, "请稍后重试")
                        )
        );
        // The positive label follows a fixed priority: login first, then recheck on conflict, then
        // retry when nothing has loaded yet, otherwise save.
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setText(
                        MapRouteUtils.localize(
                                context,
                                needsLogin
                                        ? "登录"
                                        : hasConflict
                                        ? "重新核对"
                                        : poiData == null
                                        ? "重试"
                                        : "保存"
                        )
                );
        setBusy(false);
    }

    public final void setBusy(boolean value) {
        busy = value;
        // Editing and delete need a loaded record with no conflict or login problem, while cancel
        // and the positive button stay usable when idle so the user can retry, recheck or log in.
        nameInput.setEnabled(!value && poiData != null && !hasConflict && !needsLogin);
        categorySpinner.setEnabled(nameInput.isEnabled());
        // While busy, the dialog cannot be dismissed by back or by tapping outside.
        editDialog.setCancelable(!value);
        editDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!value);
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!value);
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setEnabled(!value && poiData != null && !hasConflict && !needsLogin);
    }
}

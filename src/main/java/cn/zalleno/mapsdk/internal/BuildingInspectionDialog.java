/*
 * Builds and shows a bottom-anchored dialog for checking one building on site, with a status line,
 * a login form and an inspection form stacked in one scrolling column. The constructor decides the
 * first step: if stored auth exists for the upload token, it hides the login form and starts
 * loadBuilding; otherwise it shows the login prompt. Loading runs on a single-thread executor
 * through BuildingLoadTask, and its result or error is posted back through the main-looper
 * handler. showError clears the busy state and then either returns to the login prompt or reports
 * the failure. setBusy and CheckChangeListener together keep the reason picker usable only while
 * the error box is checked and no request is running.
 */
package cn.zalleno.mapsdk.internal;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.examples.menu.ClickActionHandler;
import app.navigation2.DismissHandler;

public final class BuildingInspectionDialog {
    public static final String[] REASON_CODES = new String[]{
            "OUTLINE", "POSITION", "DEMOLISHED", "DUPLICATE", "OTHER"
    };
    public final EditText accountInput;
    public long activeRequestId;
    /**
     * True while a request is running. It is set only through setBusy and is also read by the
     * checkbox listener, so the reason picker stays disabled during a request.
     */
    public boolean busy;
    /**
     * Set when a request fails with HTTP 409; the positive button is relabeled at the same moment.
     */
    public boolean conflict;
    /**
     * Checked by callbacks and deferred tasks before they touch the dialog, so results that arrive
     * after it closes are dropped.
     */
    public boolean closed;
    public final long buildingId;
    public final EditText buildingNameInput;
    public final CheckBox errorCheckBox;
    public final LinearLayout inspectionForm;
    public final LinearLayout loginForm;
    public final Runnable onComplete;
    public String pendingType;
    public final EditText floorInput;
    public final CollectionCategorySpinner typeSpinner;
    public final android.content.Context mapsSdk;
    public final String uploadToken;
    /**
     * Passed to the type spinner at construction, so the spinner and this dialog share the same
     * list instance.
     */
    public final ArrayList typeValues = new ArrayList<>();
    public final EditText noteInput;
    public final DialogSpinner reasonSpinner;
    public final EditText passwordInput;
    public final android.app.AlertDialog dialog;
    /**
     * Bound to the main looper so that results from the worker can be posted back to update views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final android.widget.TextView statusView;

    /**
     * Adds a caption above a single-line field in the given column and returns the field. The
     * caption text is also used as the hint, and the field fills the width at a fixed height of 44
     * dp. The input type is passed straight through to setInputType.
     */
    public static EditText createField(android.content.Context context, LinearLayout linearLayout, String str, int i) {
        android.widget.TextView textView = new android.widget.TextView(context);
        textView.setText(str);
        linearLayout.addView(textView);
        android.widget.EditText editText = new android.widget.EditText(context);
        editText.setHint(str);
        editText.setSingleLine(true);
        editText.setInputType(i);
        MapUtils.styleEditText(editText);
        linearLayout.addView(
                editText,
                new LinearLayout.LayoutParams(
                        -1,
                        MapUtils.dpToPx(context, 44)
                )
        );
        return editText;
    }

    /**
     * Enables or disables the positive button and every inspection input together; the login
     * fields are left alone. The reason spinner follows a stricter rule and is enabled only when
     * not busy and the error box is checked. For example, busy=false with the box unchecked leaves
     * it disabled, and busy=true disables it whatever the box shows.
     */
    public final void setBusy(boolean z) {
        busy = z;
        android.app.AlertDialog dialog = this.dialog;
        android.widget.Button button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        boolean z2 = true;
        boolean z3 = !z;
        button.setEnabled((boolean) z3);
        EditText buildingNameInput = this.buildingNameInput;
        buildingNameInput.setEnabled((boolean) z3);
        EditText floorInput = this.floorInput;
        floorInput.setEnabled((boolean) z3);
        CollectionCategorySpinner typeSpinner = this.typeSpinner;
        typeSpinner.setEnabled((boolean) z3);
        CheckBox errorCheckBox = this.errorCheckBox;
        errorCheckBox.setEnabled((boolean) z3);
        DialogSpinner reasonSpinner = this.reasonSpinner;
        if (z || !errorCheckBox.isChecked()) {
            z2 = false;
        }
        reasonSpinner.setEnabled((boolean) z2);
        TextView noteInput = this.noteInput;
        noteInput.setEnabled((boolean) z3);
    }

    /**
     * Reports a failed request unless the dialog is already closed. The busy state is cleared
     * first so the user can act again.
     */
    public final void showError(Exception exc) {
        if (closed) {
            return;
        }
        setBusy(false);
        // An OpusIOException sends the user back to the login prompt instead of showing a message.
        if (exc instanceof OpusIOException) {
            showLoginPrompt();
        } else {
            TextView textView = this.statusView;
            android.content.Context context = this.mapsSdk;
            // Puts a "not finished" prefix before the error text. If errorMessage yields null, a
            // "try again later" text is used instead.
            textView.setText(new StringBuilder()
                    .append(MapRouteUtils.localize(context, "未完成："))
                    .append(MapRouteUtils.errorMessage(context, exc) == null
                            ? MapRouteUtils.localize(context, "请稍后重试")
                            : MapRouteUtils.errorMessage(context, exc))
                    .toString());
        }
        // A 409 status switches the dialog into conflict mode and relabels the positive button as
        // a re-check. This runs after the message branch above, so both effects apply.
        if (exc instanceof HttpStatusException && ((HttpStatusException) exc).statusCode == 409) {
            conflict = true;
            TextView button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            android.content.Context context2 = this.mapsSdk;
            ((android.widget.Button) button).setText(MapRouteUtils.localize(context2, "重新核对"));
        }
    }

    /**
     * Builds the whole view tree, shows the dialog, then starts either loading or login. The extra
     * labeled button at the top of the inspection form is added only when both its label and its
     * runnable are non-null.
     */
    public BuildingInspectionDialog(android.content.Context ctx, String str, long buildingId, Runnable runnable, String str2, Runnable placeNameSource) {
        mapsSdk = ctx;
        uploadToken = str;
        this.buildingId = buildingId;
        onComplete = runnable;
        // Session storage is initialized here, before hasAuth and loginPrefs are read further
        // down.
        CollectionSession.init(ctx);
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(1);
        int dp = MapUtils.dpToPx(ctx, 16);
        linearLayout.setPadding(dp, 0, dp, dp);
        android.widget.TextView textView = new android.widget.TextView(ctx);
        statusView = textView;
        linearLayout.addView(textView);
        // Login form holding the account and password fields; it is hidden when stored auth
        // exists.
        android.widget.LinearLayout v2 = new LinearLayout(ctx);
        loginForm = v2;
        v2.setOrientation(1);
        linearLayout.addView(v2);
        accountInput = createField(
                ctx,
                v2,
                MapRouteUtils.localize(ctx, "采集账号"),
                1
        );
        passwordInput = createField(
                ctx,
                v2,
                MapRouteUtils.localize(ctx, "登录密码"),
                129
        );
        // Inspection form; it is set to GONE near the end of the constructor.
        android.widget.LinearLayout v4 = new LinearLayout(ctx);
        inspectionForm = v4;
        v4.setOrientation(1);
        linearLayout.addView(v4);
        if (str2 != null && placeNameSource != null) {
            android.widget.Button button = new android.widget.Button(ctx);
            button.setText(str2);
            button.setOnClickListener(new ClickActionHandler(
                    this,
                    6,
                    placeNameSource
            ));
            v4.addView(button);
        }
        buildingNameInput = createField(
                ctx,
                v4,
                MapRouteUtils.localize(ctx, "建筑名称"),
                1
        );
        CollectionCategorySpinner typeSpinner = new CollectionCategorySpinner(
                ctx,
                "BUILDING",
                typeValues
        );
        this.typeSpinner = typeSpinner;
        LinearLayout.LayoutParams fixedLayoutParams = new LinearLayout.LayoutParams(-1, MapUtils.dpToPx(ctx, 44));
        fixedLayoutParams.topMargin = MapUtils.dpToPx(ctx, 8);
        v4.addView(
                MapUtils.createFilterRow(ctx, MapRouteUtils.localize(ctx, "建筑类型"), typeSpinner),
                fixedLayoutParams
        );
        floorInput = createField(
                ctx,
                v4,
                MapRouteUtils.localize(ctx, "楼层（可留空）"),
                2
        );
        android.widget.CheckBox checkBox = new android.widget.CheckBox(ctx);
        errorCheckBox = checkBox;
        checkBox.setText(MapRouteUtils.localize(ctx, "有错误，需要后台处理／重绘"));
        v4.addView(checkBox);
        DialogSpinner dialogSpinner = new DialogSpinner(ctx, ctx);
        reasonSpinner = dialogSpinner;
        dialogSpinner.setContentDescription(
                MapRouteUtils.localize(ctx, "其他问题")
        );
        // Localized labels for the reason spinner, one per kind of problem; their order sets each
        // item's position in the spinner.
        String[] strArr = new String[]{
                MapRouteUtils.localize(ctx, "轮廓不符"),
                MapRouteUtils.localize(ctx, "位置偏移"),
                MapRouteUtils.localize(ctx, "建筑不存在／已拆除"),
                MapRouteUtils.localize(ctx, "重复建筑"),
                MapRouteUtils.localize(ctx, "其他问题")
        };
        android.widget.ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<>(
                ctx,
                android.R.layout.simple_spinner_item,
                strArr
        );
        dropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialogSpinner.setAdapter(dropdownAdapter);
        v4.addView(dialogSpinner);
        EditText noteInput = createField(
                ctx,
                v4,
                MapRouteUtils.localize(ctx, "现场说明（可留空，最多1000字）"),
                131073
        );
        this.noteInput = noteInput;
        noteInput.setSingleLine(false);
        noteInput.setMaxLines(4);
        // Caps the note at 1000 characters, matching the limit stated in the field's caption.
        noteInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(1000)});
        // Keeps the reason spinner's enabled state in step with the checkbox as it is toggled,
        // using the same rule as setBusy.
        checkBox.setOnCheckedChangeListener(new CheckChangeListener(
                0,
                this
        ));
        android.widget.ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(linearLayout);
        // Both buttons are created with null listeners; the positive button gets its real listener
        // after show().
        android.app.AlertDialog create = new ViewDialogBuilder(ctx, ctx).setTitle(MapRouteUtils.localize(ctx, "现场核实建筑") + " #" + buildingId).setView(scrollView).setNegativeButton(MapRouteUtils.localize(ctx, "取消"), null).setPositiveButton(MapRouteUtils.localize(ctx, "加载"), null).create();
        dialog = create;
        create.setOnDismissListener(new DismissHandler(1, this));
        // The dialog must be shown before getButton and getWindow are used below, because
        // AlertDialog creates its buttons only when it is shown.
        create.show();
        if (create.getWindow() != null) {
            // Anchors the dialog to the bottom of the screen and stretches it to full width, with
            // height fitting the content.
            create.getWindow().setGravity(80);
            create.getWindow().setLayout(-1, -2);
        }
        // Replacing the listener after show() stops the dialog from dismissing itself when the
        // button is tapped. The button's label is switched elsewhere between load, login and
        // re-check.
        create.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickActionHandler(
                this,
                7,
                ctx
        ));
        // The inspection form starts hidden whether or not stored auth exists.
        v4.setVisibility(8);
        if (CollectionSession.hasAuth(str)) {
            v2.setVisibility(8);
            loadBuilding();
        } else {
            showLoginPrompt();
        }
    }

    /**
     * Marks the dialog busy, shows a loading message and queues BuildingLoadTask in mode 0 on the
     * worker. On failure, the busy state is cleared again through showError.
     */
    public final void loadBuilding() {
        setBusy(true);
        android.widget.TextView textView = this.statusView;
        android.content.Context context = this.mapsSdk;
        textView.setText(MapRouteUtils.localize(context, "正在读取建筑资料…"));
        executor.execute(new BuildingLoadTask(this, 0));
    }

    /**
     * Reveals the login form, explains that an account with maintenance permission is needed, and
     * relabels the positive button as login. The busy state is left unchanged.
     */
    public final void showLoginPrompt() {
        loginForm.setVisibility(0);
        android.widget.TextView textView = this.statusView;
        android.content.Context context = this.mapsSdk;
        textView.setText(MapRouteUtils.localize(context, "请使用已获批维护权限的账号登录后核实建筑"));
        SharedPreferences loginPrefs = CollectionSession.loginPrefs;
        android.widget.Button button = this.dialog.getButton(
                android.content.DialogInterface.BUTTON_POSITIVE
        );
        android.content.Context context2 = this.mapsSdk;
        button.setText(MapRouteUtils.localize(context2, "登录"));
    }
}

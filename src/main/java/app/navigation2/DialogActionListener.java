/*
 * One click listener serves three dialogs, and the constructor that was called fixes `mode` and
 * what the six Object fields hold. Mode 0 starts an offline road network download unless one is
 * still running. Mode 1 moves the chosen entry to the front of a recent list capped at six, saves
 * the list as JSON, hands the entry to a callback and closes the dialog. Mode 2 checks the login
 * fields, stores the credentials and runs the login on a background executor.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.examples.menu.TaskRunnable;
import app.navigation4.TrafficExecutors;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.TextCallback;

import java.util.ArrayList;

import org.json.JSONArray;

public final class DialogActionListener implements View.OnClickListener {
    /**
     * Holds 0, 1 or 2, and each case in onClick casts the fields to the types its constructor
     * stored, so a field must not be given another role.
     */
    public final int mode;
    public final Object target;
    public final Object extra;
    public final Object text;
    public final Object key;
    public final Object context;

    /**
     * Mode 2 (login): `context` is the account field, `text` the password field, `key` the login
     * button, `extra` an error label and `dialog` the login dialog.
     */
    public DialogActionListener(CollectionPageView target, EditText context, EditText text, Button key, TextView extra, AlertDialog dialog) {
        mode = 2;
        this.target = target;
        this.context = context;
        this.text = text;
        this.key = key;
        this.extra = extra;
        this.dialog = dialog;
    }

    public final Object dialog;

    /**
     * Mode 1 (recent entries): `target` is the list, `text` the picked entry, `dialog` the
     * preferences and `key` the preference key the JSON is written under.
     */
    public DialogActionListener(ArrayList<String> target, String text, SharedPreferences dialog, String key, TextCallback context, Dialog extra) {
        mode = 1;
        this.target = target;
        this.text = text;
        this.dialog = dialog;
        this.key = key;
        this.context = context;
        this.extra = extra;
    }

    /**
     * Mode 0 (offline download): `context`, `text`, `key` and `extra` are handed unchanged to
     * OfflineRouteTask.
     */
    public DialogActionListener(NavigationFragment target, AlertDialog dialog, Context context, String text, String key, ZallenoRoute extra) {
        mode = 0;
        this.target = target;
        this.dialog = dialog;
        this.context = context;
        this.text = text;
        this.key = key;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                NavigationFragment downloadMapBundle = (NavigationFragment) target;
                AlertDialog alertDialog = (AlertDialog) dialog;
                // While an earlier download has not finished, the tap only updates the message and
                // submits nothing, so at most one task runs per fragment.
                if (downloadMapBundle.mapDownloadTask != null && !downloadMapBundle.mapDownloadTask.isDone()) {
                    alertDialog.setMessage(downloadMapBundle.localize("离线路网正在下载，可暂停后续传。"));
                    break;
                }
                // The positive button is disabled before submitting, and the stored Future is what
                // the check above reads on the next tap.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                downloadMapBundle.mapDownloadTask = TrafficExecutors.EXECUTOR.submit(
                        new OfflineRouteTask(downloadMapBundle, (Context) context, (String) text, (String) key, (ZallenoRoute) extra, alertDialog, 1));
                break;
            }
            case 1: {
                ArrayList runOffline = (ArrayList) target;
                String action = (String) text;
                // Removing and then inserting at 0 moves an existing entry to the front without
                // duplicating it, so [a, b, c] with c picked becomes [c, a, b].
                runOffline.remove(action);
                runOffline.add(0, action);

                // Cuts the list down to its six most recent entries, which also trims a list that
                // was already too long.
                while (runOffline.size() > 6) {
                    runOffline.remove(runOffline.size() - 1);
                }

                ((SharedPreferences) dialog).edit()
                        .putString((String) key, new JSONArray(runOffline).toString())
                        .apply();

                ((TextCallback) context).onText(action);
                ((Dialog) extra).dismiss();
                break;
            }
            case 2: {
                CollectionPageView runSilently = (CollectionPageView) target;
                EditText email = (EditText) context;
                // The account is trimmed, so an account made only of spaces is rejected, but the
                // password at 108 is not trimmed, so spaces count as input.
                if (email.getText().toString().trim().isEmpty()) {
                    email.setError(runSilently.localize("请输入采集账号"));
                    break;
                }

                EditText password = (EditText) text;
                if (password.getText().length() == 0) {
                    password.setError(runSilently.localize("请输入密码"));
                    break;
                }

                // The credentials are stored before the login task is queued, and the trimmed
                // account is the one saved.
                CollectionSession.setCredentials(runSilently.uploadServer,
                        email.getText().toString().trim(),
                        password.getText().toString());

                Button button = (Button) key;
                button.setEnabled(false);
                button.setText(runSilently.localize("登录中…"));

                // The error label is hidden before each new attempt so an old error does not stay
                // on screen while the login runs.
                TextView trafficRedVec = (TextView) extra;
                trafficRedVec.setVisibility(View.GONE);
                runSilently.ioExecutor.execute(new TaskRunnable(runSilently, (AlertDialog) dialog, button, trafficRedVec, 6));
                break;
            }
        }
    }
}

/*
 * Builds the upload status text for the navigation-track dialog. Kind 0 only resubmits the task as
 * kind 1 to NavigationTrackRecorder's ioExecutor, so the file listing and the preference reads run
 * there. Kind 1 counts .pending and .record files in navigation-tracks, reads the last success
 * time and the last error from the navigation-upload preferences, and posts the text to the main
 * looper in a DispatchRunnable.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.offline2.DispatchRunnable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UploadStatusTask implements Runnable {
    public final int kind;
    public final Context context;
    public final AlertDialog dialog;

    public UploadStatusTask(ScopedContext context, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                AlertDialog alertDialog = this.dialog;
                UploadStatusTask uploadStatusTask = new UploadStatusTask((ScopedContext) this.context, alertDialog, 1);
                NavigationTrackRecorder.ioExecutor.execute(uploadStatusTask);
                return;
            }
            default:
        }
        Context context = this.context;
        File dir = new File(context.getFilesDir(), "navigation-tracks");
        // listFiles returns null when the directory is missing or unreadable; the summary counts
        // that as 0.
        File[] pending = dir.listFiles(new FileSuffixFilter(1));
        File[] records = dir.listFiles(new FileSuffixFilter(2));
        SharedPreferences prefs = context.getSharedPreferences("navigation-upload", 0);
        // 0 means no successful upload has been recorded.
        long success = prefs.getLong("lastSuccess", 0L);

        // When uploads are waiting, the stored last error is shown, or a retry hint if none is
        // stored; otherwise a general note about automatic upload is shown.
        String summary = MapRouteUtils.localize(context, "待上传：") + (pending == null ? 0 : pending.length) + MapRouteUtils.localize(context, " 段\n记录中／待恢复：") + (records == null ? 0 : records.length) + MapRouteUtils.localize(context, " 段\n")
                + (success == 0L ? MapRouteUtils.localize(context, "尚无上传成功记录")
                : MapRouteUtils.localize(context, "最近成功：")
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(success)))
                + "\n\n" +
                MapRouteUtils.localize(context, pending != null && pending.length > 0
                        ? prefs.getString("lastError", MapRouteUtils.localize(context, "等待联网后自动上传，也可以点击立即重试。"))
                        : MapRouteUtils.localize(context, "导航结束后自动上传，断网时留在手机，联网后重试。"));
        // The dialog is updated through a post to the main looper, since this code runs on the IO
        // executor.
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this.dialog, 22, summary));
    }
}

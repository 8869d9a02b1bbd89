/*
 * Writes offline road network counts into a dialog that is still open. Mode 0 gives a full summary
 * that says whether the download is complete and describes the coverage. Any other mode gives a
 * short count saying a complete download is needed.
 */
package app.navigation2;

import android.app.AlertDialog;

public final class OfflineStatusTask implements Runnable {
    public final int mode;
    public final int done;
    public final int total;
    public final NavigationFragment owner;
    public final AlertDialog dialog;

    public OfflineStatusTask(NavigationFragment owner, AlertDialog dialog, int done, int total, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The result counts as incomplete whenever the counts differ, for example 3 / 5,
                // and as complete when they match, for example 5 / 5.
                boolean incomplete = done != total;
                // The summary is skipped while a download is still running, so it does not replace
                // the progress message that the download shows.
                if (dialog.isShowing() && (owner.mapDownloadTask == null || owner.mapDownloadTask.isDone())) {
                    dialog.setMessage(owner.localize("离线重算路网：")
                            + done + " / " + total + owner.localize(" 个区域")
                            + (incomplete ? owner.localize("，尚未完整下载。")
                            : owner.localize("已下载。"))
                            + owner.localize("\n覆盖线路两侧约5公里，有效期7天。实时封路信息仍需联网。"));
                }
                break;
            }
            default: {
                // Only a dialog that is still showing is updated.
                if (dialog.isShowing()) {
                    dialog.setMessage(owner.localize("离线路网：")
                            + done + " / " + total
                            + owner.localize("。下载完整后才能离线重算。"));
                }
                break;
            }
        }
    }
}

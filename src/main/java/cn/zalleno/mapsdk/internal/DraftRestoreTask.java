/*
 * Runs one of two follow-ups, chosen by the constructor that built the task. Kind 0 applies the
 * result of checking a pending submission to the collection page. Kind 1 gathers town marker
 * bitmaps for an overview at background thread priority, then posts them with the style and the
 * callback to the main looper as a TaskRunnable.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.examples.menu.TaskRunnable;
import app.navigation2.CallbackConsumer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;

public final class DraftRestoreTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * For kind 0, whether the check succeeded; for kind 1 it is always true, which turns on the
     * zoom filter and the 24-image cap.
     */
    public final boolean ok;
    public final Object draft;
    public final Object result;

    public DraftRestoreTask(CollectionPageView controller, JSONObject submission, boolean ok, Exception error) {
        this.kind = 0;
        this.owner = controller;
        this.draft = submission;
        this.ok = ok;
        this.result = error;
    }

    public DraftRestoreTask(OverviewManifest overview, Style style, CallbackConsumer onBitmaps) {
        this.kind = 1;
        this.owner = overview;
        this.draft = style;
        this.ok = true;
        this.result = onBitmaps;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                CollectionPageView controller = (CollectionPageView) this.owner;
                // Drops the result if the page is gone, is exiting, or now holds a different
                // submission, compared by reference.
                if (controller.destroyed || controller.exitRequested || controller.pendingSubmission != (JSONObject) this.draft) {
                    return;
                }
                controller.verifying = false;
                controller.saving = false;
                TextView statusText = controller.statusText;
                if (this.ok) {
                    controller.pendingSubmission = null;
                    statusText.setText(controller.localize("草稿已恢复，可继续修改后保存。"));
                } else {
                    statusText.setText(controller.localize("暂时无法核对，请重试保存或返回；草稿已保留。"));
                    if (((Exception) this.result) instanceof OpusIOException) {
                        controller.showLoginDialog();
                    }
                }
                // Runs after both success and failure, so the snapshot and the controls reflect
                // the cleared flags.
                controller.saveDraftSnapshot();
                controller.updateControls();
                return;
            }
            case 1: {
                OverviewManifest overview = (OverviewManifest) this.owner;
                // background priority
                android.os.Process.setThreadPriority(10);
                LinkedHashMap bitmaps = new LinkedHashMap();
                Iterator townIterator = overview.towns.features().iterator();
                while (townIterator.hasNext()) {
                    Feature town = (Feature) townIterator.next();
                    // Only towns shown from zoom 4 or lower are gathered, and none at all when the
                    // overview's minimum zoom is 5 or more.
                    if (this.ok && (overview.minZoom >= 5 || town.getNumberProperty("fromZoom").intValue() > 4)) continue;
                    String image = town.getStringProperty("image");
                    // Each image name maps to a supplier that yields the bitmap; a repeated name
                    // replaces the earlier entry, so the map holds one bitmap per image name.
                    bitmaps.put(image, (Bitmap) ((java.util.function.Supplier) overview.townsByImage.get(image)).get());
                    // Stops once 24 distinct images have been gathered.
                    if (this.ok && bitmaps.size() == 24) break;
                }
                // The LinkedHashMap keeps the towns' order for the consumer running on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(overview, (Style) this.draft, bitmaps, (CallbackConsumer) (Consumer) this.result, 7));
            }
        }
    }
}

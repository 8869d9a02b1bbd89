/*
 * Routes clicks from the collection page's buttons to behaviour on a shared CollectionPageView
 * host. The integer action code fixed at construction picks the branch. Most codes forward to one
 * host method. The longer branches read and set host flags such as saving, recording, confirmed,
 * verifying and pendingSubmission. Because several codes share that host state, what a tap does
 * depends on which buttons were tapped before it.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;
import org.maplibre.android.camera.CameraUpdateFactory;

public final class ActionClickListener implements View.OnClickListener {
  /**
   * Selects the switch branch in onClick. Codes 0 to 14 each have a case, and any other value
   * zooms the map out.
   */
  public final int action;
  public final CollectionPageView host;

  public ActionClickListener(CollectionPageView host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      case 0:
        host.onPrimaryAction();
        return;
      case 1:
        host.collapseSheet();
        return;
      case 2:
        // Code 2 depends on state: once the host is confirmed it expands the sheet, otherwise it
        // runs the same primary action as code 0.
        if (host.confirmed) {
          host.expandSheet();
        } else {
          host.onPrimaryAction();
        }
        return;
      case 3:
        host.refreshDataAsync();
        return;
      case 4:
        // Ignored while a save or recording is in progress, and does nothing unless the host is in
        // review.
        if (!host.saving && !host.recording) {
          if (host.review) {
            // The draft snapshot is taken before the auth check, so the branch that only shows the
            // login dialog still keeps the recorded content.
            host.saveDraftSnapshot();
            if (!CollectionSession.hasAuth(host.uploadServer)) {
              host.statusText.setText(
                  host.localize("录制内容已保留，上传前请联网登录"));
              host.showLoginDialog();
            } else if (host.pendingSubmission != null) {
              host.submit();
            } else {
              host.validateAndSave();
            }
          }
        }
        return;
      case 5:
        // Opening the records page is refused with a toast while recording, saving or photo work
        // is busy. A tap while the overlay already exists does nothing.
        if (host.saving || host.recording || host.isPhotoBusy()) {
          Toast.makeText(
                  host.getContext(),
                  host.localize("请先结束录制或等待保存完成"),
                  Toast.LENGTH_SHORT)
              .show();
        } else if (host.overlayPage == null) {
          host.saveDraftSnapshot();
          ViewGroup root = host.contentFrame;
          // Pending transitions and the sheet animation are stopped, and the sheet is reset to its
          // resting offset before being hidden, so no running animation keeps moving it under the
          // overlay.
          TransitionManager.endTransitions(root);
          host.sheetContainer.animate().cancel();
          host.sheetContainer.setTranslationY(0);
          host.sheetVisible = false;
          host.sheetExpanded = false;
          host.updateSheet(false);
          // The overlay's two callbacks are ViewAction codes 9 and 10, both bound to the host.
          host.overlayPage =
              new CollectionPageView2(
                  host.getContext(),
                  host.uploadServer,
                  new app.navigation2.ViewAction(
                      host, 9),
                  new app.navigation2.ViewAction(
                      host, 10));
          FrameLayout.LayoutParams layoutParams =
              new FrameLayout.LayoutParams(
                  -1,
                  -1);
          // Both -1 arguments are MATCH_PARENT; the 56dp top and bottom margins leave strips of
          // the content frame uncovered above and below the overlay.
          layoutParams.topMargin = host.dp(56);
          layoutParams.bottomMargin = host.dp(56);
          root.addView(host.overlayPage, layoutParams);
          host.titleView.setText(host.localize("我的采集记录"));
          host.updateTabs(true);
        }
        return;
      case 6:
        host.undoPoint();
        return;
      case 7:
        {
          final CollectionPageView page =
              host;
          CollectionPageView.finishDrawing(page);
          return;
        }
      case 8:
        host.handleBack();
        return;
      case 9:
        host.setTravelMode("driving");
        return;
      case 10:
        host.setTravelMode("walking");
        return;
      case 11:
        // A login dialog that was never created is skipped.
        if (host.loginDialog != null) {
          host.loginDialog.dismiss();
        }
        return;
      case 12:
        // Code 12 has two paths. In point mode with a pending submission, it verifies the saved
        // result in the background. With no pending submission and no save running, it steps back
        // or confirms according to the layer type.
        if (host.isPointMode() && host.pendingSubmission != null) {
          // The saving and verifying flags keep a second verification from starting while one is
          // queued or running.
          if (host.isPointMode() && !host.saving && !host.verifying) {
            JSONObject submission = host.pendingSubmission;
            if (submission != null) {
              // verifying is set on the UI thread before the task is queued, so updateControls
              // reflects it and repeat taps fall through the check above.
              host.verifying = true;
              host.statusText.setText(host.localize("正在核对保存结果…"));
              host.updateControls();
              CaptureSaveTask task =
                  new CaptureSaveTask(
                      host, submission, 2);
              host.ioExecutor.execute(task);
            }
          }
        } else if (!host.saving && host.pendingSubmission == null) {
          // On building layers outside POINT draw mode this button acts as undo.
          if (host.layerType == MapLayerType.BUILDING
              && !"POINT".equals(host.drawMode)) {
            host.undoPoint();
          } else if (host.recording) {
            // While recording, the tap only marks recording as started.
            host.recordingStarted = true;
            host.updateControls();
          } else {
            // For road capture with a resumable recording, the user must confirm. The positive
            // button runs DialogActionListener code 0, and the return skips the redraw below.
            if (host.layerType == MapLayerType.ROAD
                && host.recordingService != null
                && host.recordingService.canResume()) {
              Context dialogContext = host.getContext();
              new ViewDialogBuilder(dialogContext, dialogContext)
                  .setTitle(host.localize("确认结束本次录制？"))
                  .setNegativeButton(
                      host.localize("继续录制"), null)
                  .setPositiveButton(
                      host.localize("结束录制"),
                      new DialogActionListener(
                          host, 0))
                  .show();
              return;
            }
            if (host.layerType == MapLayerType.PLAN) {
              // PLAN layer: drops the last outline point if there is one, clears confirmation and
              // shows the new count.
              if (!host.outlinePoints.isEmpty()) {
                host.outlinePoints.remove(host.outlinePoints.size() - 1);
              }
              host.confirmed = false;
              String unit =
                  host.layerType == MapLayerType.BUILDING
                      ? host.localize("轮廓节点")
                      : host.localize("路线点");
              host.statusText.setText(
                  host.localize("已选 ") + host.outlinePoints.size() + host.localize(" 个") + unit);
            } else if (host.layerType != MapLayerType.POI
                && host.layerType != MapLayerType.BUILDING) {
              Context dialogContext = host.getContext();
              new ViewDialogBuilder(dialogContext, dialogContext)
                  .setTitle(host.localize("重新采集？"))
                  .setMessage(
                      host.localize("当前草稿轨迹将清空，重新选择道路起点。"))
                  .setNegativeButton(host.localize("保留"), null)
                  .setPositiveButton(
                      host.localize("重新采集"),
                      new DialogActionListener(
                          host, 1))
                  .show();
            } else if (host.pickConfirmed || host.manuallyAdjusted) {
              // For POI and BUILDING, the first tap only enters the pick-confirmed state. Once the
              // pick is confirmed or adjusted by hand, a tap starts locating.
              host.startLocating(true);
            } else {
              host.pickConfirmed = true;
              host.confirmed = false;
              host.statusText.setText(
                  host.localize("点击地图调整红色标记，再点击确认位置"));
            }
            // Each path of this branch that does not return above ends here with an overlay
            // redraw, a control refresh and a scheduled redraw.
            host.redrawOverlays();
            host.updateControls();
            host.scheduleRedraw();
          }
        }
        return;
      case 13:
        host.startLocating(false);
        return;
      case 14:
        // The zoom buttons do nothing until the map exists. Code 14 zooms in, and every other
        // unlisted code zooms out.
        if (host.mapLibreMap != null) {
          host.mapLibreMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
        return;
      default:
        if (host.mapLibreMap != null) {
          host.mapLibreMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }
  }
}

/*
 * Packs a target, a case id and an argument into one Runnable, so callers can queue different
 * actions on executors or handlers. run casts target and argument to the types the selected case
 * expects and calls the matching method. A mismatched pair throws ClassCastException only when the
 * task runs. DiagnosticLogger.enqueue uses case 0.
 */
package app.navigation4;

import android.graphics.Typeface;

import cn.zalleno.mapsdk.internal.StringMatchFilter;

import fonts.TypefaceCallback;
import app.guidance.WalkingPath;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;

import java.util.concurrent.Future;

import org.json.JSONObject;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineManager$getOfflineRegion$1;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$delete$1;
import org.maplibre.android.offline.OfflineRegion$invalidate$1;
import org.maplibre.android.offline.OfflineRegion$setObserver$1;
import org.maplibre.android.offline.OfflineRegion$updateMetadata$1;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

/** Runnable that performs one of several actions on its target, selected by case id. */
public final class TaskDispatcher implements Runnable {
  /**
   * Cases 0 to 11 select specific actions; any other value, negative ones included, falls through
   * to the typeface callback.
   */
  public final int caseId;
  public final Object target;
  public final Object argument;

  public TaskDispatcher(Object target, int caseId, Object argument) {
    this.caseId = caseId;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public void run() {
    switch (caseId) {
      case 0:
        ((DiagnosticLogger) target).appendLine((JSONObject) argument);
        break;
      case 1:
        {
          WalkingPath route = (WalkingPath) target;
          String cue = (String) argument;
          // Throws when no cue of the route passes the filter built from this cue, so only known
          // cues are added to visited.
          if (route.cues.stream().noneMatch(new StringMatchFilter(cue, 1)))
            throw new IllegalArgumentException("Unknown cue");
          route.visited.add(cue);
          break;
        }
      case 2:
        {
          var c = (MapServiceClient) target;
          var t = (CancelToken) argument;
          // Drops handler callbacks and messages that were posted with this token.
          c.mainHandler.removeCallbacksAndMessages(t);
          Future readFuture = t.readFuture;
          // A read future that is also a Runnable is taken out of the executor queue so it does
          // not start later.
          if (readFuture instanceof Runnable) c.asyncExecutor.remove((Runnable) readFuture);
          // The permit is released only when the token was still registered, so running this twice
          // for one token releases a single permit.
          if (c.activeCalls.remove(t)) c.requestPermits.release();
          break;
        }
      case 3:
        // Cases 3 to 11 forward the stored pair to static helpers of the map library's offline and
        // snapshot classes.
        OfflineManager.b((OfflineManager.MergeOfflineRegionsCallback) target, (String) argument);
        break;
      case 4:
        OfflineManager$getOfflineRegion$1.b(
            (OfflineManager) target, (OfflineManager.GetOfflineRegionCallback) argument);
        break;
      case 5:
        OfflineRegion$delete$1.a(
            (OfflineRegion) target, (OfflineRegion.OfflineRegionDeleteCallback) argument);
        break;
      case 6:
        OfflineRegion$invalidate$1.b(
            (OfflineRegion) target, (OfflineRegion.OfflineRegionInvalidateCallback) argument);
        break;
      case 7:
        OfflineRegion$setObserver$1.b(
            (OfflineRegion.OfflineRegionObserver) target, (OfflineRegionError) argument);
        break;
      case 8:
        OfflineRegion$setObserver$1.c(
            (OfflineRegion.OfflineRegionObserver) target, (OfflineRegionStatus) argument);
        break;
      case 9:
        OfflineRegion$updateMetadata$1.b(
            (OfflineRegion.OfflineRegionUpdateMetadataCallback) target, (String) argument);
        break;
      case 10:
        MapSnapshotter.b((MapSnapshotter) target, (MapSnapshot) argument);
        break;
      case 11:
        MapSnapshotter.a((MapSnapshotter) target, (String) argument);
        break;
      default:
        ((TypefaceCallback) target).onTypefaceReady((Typeface) argument);
        break;
    }
  }
}

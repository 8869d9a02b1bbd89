/*
 * Runs an action when the map camera moves, but only once the elapsedRealtime clock reaches a
 * deadline stored in a one-element array.
 */
package app.navigation2;

import android.os.SystemClock;

import app.examples.menu.TaskRunnable;
import app.navigation.NavigationHelper;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveThrottle implements MapLibreMap.OnCameraMoveListener {
  /**
   * Holds the earliest time the action may run again. The array is kept by reference, so the
   * caller that passed it sees every update. Example: with a deadline of 0, a move at 1000 ms runs
   * the action and sets the deadline to 1100.
   */
  public final long[] nextAllowedTime;
  public final Runnable action;

  public CameraMoveThrottle(long[] nextAllowedTime, TaskRunnable action) {
    this.nextAllowedTime = nextAllowedTime;
    this.action = action;
  }

  // Runs the action at most once every 100 ms while the camera moves.
  @Override
  public final void onCameraMove() {
    NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
    long now = SystemClock.elapsedRealtime();
    if (now >= this.nextAllowedTime[0]) {
      this.nextAllowedTime[0] = now + 100L;
      this.action.run();
    }

  }
}

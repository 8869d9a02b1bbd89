/*
 * Handles map drag gestures for NavigationFragment. It raises the fragment's pending-wait count
 * when a move begins and lowers it when the move ends. For a touch that MapTouchListener armed
 * through followingUser2, it moves the map once to catch up with the finger.
 */
package app.navigation2;

import android.graphics.PointF;

import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

/** When a single-finger drag starts, scrolls the map by the distance moved past the move threshold. */
public final class MapMoveListener implements MapLibreMap.OnMoveListener {

    public final NavigationFragment owner;
    public final MapLibreMap map;

    public MapMoveListener(NavigationFragment owner, MapLibreMap map) {
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void onMove(MoveGestureDetector detector) {
    }

    @Override
    public final void onMoveBegin(MoveGestureDetector detector) {
        owner.pendingWaitCount++;
        owner.suppressRecalculation();
        if (!owner.followingUser2) {
            return;
        }
        owner.followingUser2 = false;
        PointF focalPoint = detector.getFocalPoint();
        boolean horizontalAllowed = map.getUiSettings().isHorizontalScrollGesturesEnabled();
        // zoomLevel and bearing hold the ACTION_DOWN x and y stored by MapTouchListener, so these
        // deltas are the finger's travel since touch-down. Horizontal travel counts as zero when
        // horizontal scrolling is disabled.
        final float horizontalDelta = horizontalAllowed ? focalPoint.x - owner.zoomLevel : 0.0f;
        float verticalDelta = focalPoint.y - owner.bearing;
        double distance = Math.hypot(horizontalDelta, verticalDelta);
        float threshold = detector.getMoveThreshold();
        if (detector.getPointersCount() == 1 && distance > (double) threshold) {
            // Scaling by 1 - threshold/distance leaves exactly the travel beyond the threshold.
            // For example, deltas (30, 40) give a distance of 50, and with a threshold of 10 the
            // factor is 0.8 and the map scrolls by (24, 32), a length of 40.
            float dampenExponent = (float) (1.0d - ((double) threshold / distance));
            map.scrollBy(horizontalDelta * dampenExponent, verticalDelta * dampenExponent);
        }
    }

    @Override
    public final void onMoveEnd(MoveGestureDetector detector) {
        NavigationFragment.decrementPendingCount(owner);
    }
}

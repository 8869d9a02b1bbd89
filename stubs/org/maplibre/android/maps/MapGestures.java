// Part of the stand-in for MapLibre Android's MapView (the MapLibre Android SDK needs a native
// renderer that cannot load here). It plays the SDK's gesture handling: taps, long presses and
// double taps through android.view.GestureDetector, and drags, pinches, rotations and shoves
// through the served gesture detectors, each turned into a camera change on the map and passed to
// the map's OnMove/OnScale/OnRotate/OnShove listeners. The detectors run without their
// AndroidGesturesManager (its default thresholds need resources that are not served), so each
// may run alongside the others.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.gestures.ShoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;

/** Turns a MapView's touch events into map clicks and camera changes. */
final class MapGestures {
  private final MapLibreMap map;
  private final GestureDetector taps;
  private final Move move;
  private final Scale scale;
  private final Rotate rotate;
  private final Shove shove;

  MapGestures(Context context, MapLibreMap map) {
    this.map = map;
    this.taps = new GestureDetector(context, new Taps());
    float density = context.getResources().getDisplayMetrics().density;
    this.move = new Move(context, new MoveListener());
    this.scale = new Scale(context, new ScaleListener());
    this.rotate = new Rotate(context, new RotateListener());
    this.shove = new Shove(context, new ShoveListener());
    rotate.setAngleThreshold(15.3f);
    shove.setPixelDeltaThreshold(20 * density);
    shove.setMaxShoveAngle(20f);
  }

  boolean onTouchEvent(MotionEvent event) {
    boolean handled = taps.onTouchEvent(event);
    handled |= move.touch(event);
    handled |= scale.touch(event);
    handled |= rotate.touch(event);
    handled |= shove.touch(event);
    return handled;
  }

  private UiSettings ui() {
    return map.getUiSettings();
  }

  private final class Taps extends GestureDetector.SimpleOnGestureListener {
    @Override public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
      map.onTap(new PointF(e.getX(), e.getY()));
      return true;
    }

    @Override public boolean onDoubleTap(MotionEvent e) {
      if (!ui().isDoubleTapGesturesEnabled() || !ui().isZoomGesturesEnabled()) return false;
      // The one-level zoom-in lands at once here, while MapLibre animates a double-tap zoom to the
      // new level.
      map.gestureZoom(1, ui().getFocalPoint() != null ? ui().getFocalPoint() : new PointF(e.getX(), e.getY()), true);
      map.notifyIdle();
      return true;
    }

    @Override public void onLongPress(MotionEvent e) {
      map.onLongPress(new PointF(e.getX(), e.getY()));
    }
  }

  private final class MoveListener implements MoveGestureDetector.OnMoveGestureListener {
    @Override public boolean onMoveBegin(MoveGestureDetector detector) {
      if (!ui().isScrollGesturesEnabled()) return false;
      map.gestureStarted();
      for (MapLibreMap.OnMoveListener listener : map.moveListeners()) listener.onMoveBegin(detector);
      return true;
    }

    @Override public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
      if (distanceX != 0 || distanceY != 0) {
        float dx = ui().isHorizontalScrollGesturesEnabled() ? -distanceX : 0f;
        map.gestureScroll(dx, -distanceY);
      }
      for (MapLibreMap.OnMoveListener listener : map.moveListeners()) listener.onMove(detector);
      return true;
    }

    /**
     * The lift-off velocities are dropped, so the map stops when the fingers lift; MapLibre
     * carries a fast drag on as a fling when fling animation is enabled.
     */
    @Override public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
      for (MapLibreMap.OnMoveListener listener : map.moveListeners()) listener.onMoveEnd(detector);
      map.notifyIdle();
    }
  }

  private final class ScaleListener implements StandardScaleGestureDetector.StandardOnScaleGestureListener {
    @Override public boolean onScaleBegin(StandardScaleGestureDetector detector) {
      if (!ui().isZoomGesturesEnabled()) return false;
      map.gestureStarted();
      for (MapLibreMap.OnScaleListener listener : map.scaleListeners()) listener.onScaleBegin(detector);
      return true;
    }

    @Override public boolean onScale(StandardScaleGestureDetector detector) {
      float factor = detector.getScaleFactor();
      if (factor > 0 && factor != 1f) {
        double levels = Math.log(factor) / Math.log(2) * ui().getZoomRate();
        PointF focal = ui().getFocalPoint() != null ? ui().getFocalPoint() : detector.getFocalPoint();
        map.gestureZoom(levels, focal, false);
      }
      for (MapLibreMap.OnScaleListener listener : map.scaleListeners()) listener.onScale(detector);
      return true;
    }

    /**
     * The velocities are ignored, so no zoom carries on after the pinch ends, unlike MapLibre with
     * its scale velocity animation enabled.
     */
    @Override public void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY) {
      for (MapLibreMap.OnScaleListener listener : map.scaleListeners()) listener.onScaleEnd(detector);
      map.notifyIdle();
    }
  }

  private final class RotateListener implements RotateGestureDetector.OnRotateGestureListener {
    @Override public boolean onRotateBegin(RotateGestureDetector detector) {
      if (!ui().isRotateGesturesEnabled()) return false;
      map.gestureStarted();
      for (MapLibreMap.OnRotateListener listener : map.rotateListeners()) listener.onRotateBegin(detector);
      return true;
    }

    @Override public boolean onRotate(RotateGestureDetector detector, float rotationDegreesSinceLast, float rotationDegreesSinceFirst) {
      map.gestureRotate(rotationDegreesSinceLast);
      for (MapLibreMap.OnRotateListener listener : map.rotateListeners()) listener.onRotate(detector);
      return true;
    }

    /**
     * The angular velocity is ignored, so the map stops turning when the fingers lift, unlike
     * MapLibre with its rotate velocity animation enabled.
     */
    @Override public void onRotateEnd(RotateGestureDetector detector, float velocityX, float velocityY, float angularVelocity) {
      for (MapLibreMap.OnRotateListener listener : map.rotateListeners()) listener.onRotateEnd(detector);
      map.notifyIdle();
    }
  }

  private final class ShoveListener implements ShoveGestureDetector.OnShoveGestureListener {
    @Override public boolean onShoveBegin(ShoveGestureDetector detector) {
      if (!ui().isTiltGesturesEnabled()) return false;
      map.gestureStarted();
      for (MapLibreMap.OnShoveListener listener : map.shoveListeners()) listener.onShoveBegin(detector);
      return true;
    }

    @Override public boolean onShove(ShoveGestureDetector detector, float deltaPixelsSinceLast, float deltaPixelsSinceStart) {
      map.gestureTilt(-0.1 * deltaPixelsSinceLast);
      for (MapLibreMap.OnShoveListener listener : map.shoveListeners()) listener.onShove(detector);
      return true;
    }

    @Override public void onShoveEnd(ShoveGestureDetector detector, float velocityX, float velocityY) {
      for (MapLibreMap.OnShoveListener listener : map.shoveListeners()) listener.onShoveEnd(detector);
      map.notifyIdle();
    }
  }

  // The served detectors, usable without a manager: the listener is set here, and canExecute asks
  // only for a listener and the enabled flag (the manager would also rule out clashing gestures).

  private static final class Move extends MoveGestureDetector {
    Move(Context context, OnMoveGestureListener listener) {
      super(context, null);
      setListener(listener);
    }

    @Override protected boolean canExecute(int type) {
      return listener != null && isEnabled();
    }

    boolean touch(MotionEvent event) {
      return onTouchEvent(event);
    }
  }

  private static final class Scale extends StandardScaleGestureDetector {
    Scale(Context context, StandardOnScaleGestureListener listener) {
      super(context, null);
      setListener(listener);
    }

    @Override protected boolean canExecute(int type) {
      return listener != null && isEnabled();
    }

    boolean touch(MotionEvent event) {
      return onTouchEvent(event);
    }
  }

  private static final class Rotate extends RotateGestureDetector {
    Rotate(Context context, OnRotateGestureListener listener) {
      super(context, null);
      setListener(listener);
    }

    @Override protected boolean canExecute(int type) {
      return listener != null && isEnabled();
    }

    boolean touch(MotionEvent event) {
      return onTouchEvent(event);
    }
  }

  private static final class Shove extends ShoveGestureDetector {
    Shove(Context context, OnShoveGestureListener listener) {
      super(context, null);
      setListener(listener);
    }

    @Override protected boolean canExecute(int type) {
      return listener != null && isEnabled();
    }

    boolean touch(MotionEvent event) {
      return onTouchEvent(event);
    }
  }
}

// Stands in for MapLibre Android's UiSettings (the MapLibre Android SDK needs a native renderer that
// cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

/** The map's UI and gesture settings. The stand-in's MapView honours the gesture ones. */
public final class UiSettings {
  private boolean compassEnabled = true;
  private boolean compassFadeFacingNorth = true;
  private Drawable compassImage;
  private final int[] compassMargins = new int[4];
  private boolean logoEnabled = true;
  private boolean attributionEnabled = true;
  private boolean rotateGesturesEnabled = true;
  private boolean tiltGesturesEnabled = true;
  private boolean zoomGesturesEnabled = true;
  private boolean scrollGesturesEnabled = true;
  private boolean horizontalScrollGesturesEnabled = true;
  private boolean doubleTapGesturesEnabled = true;
  private boolean quickZoomGesturesEnabled = true;
  private long flingThreshold = 1000;
  private float zoomRate = 1.0f;
  private PointF focalPoint;

  UiSettings(MapLibreMapOptions options) {
    this.logoEnabled = options.getLogoEnabled();
    this.attributionEnabled = options.getAttributionEnabled();
    this.compassEnabled = options.getCompassEnabled();
  }

  /**
   * The compass, logo and attribution setters only store their values here, and no code shown
   * reads them back, whereas the library's UiSettings shows, hides, restyles or repositions the
   * matching views on the map.
   */
  public void setCompassEnabled(boolean enabled) {
    this.compassEnabled = enabled;
  }

  public void setCompassFadeFacingNorth(boolean fade) {
    this.compassFadeFacingNorth = fade;
  }

  public void setCompassImage(Drawable compass) {
    this.compassImage = compass;
  }

  public void setCompassMargins(int left, int top, int right, int bottom) {
    compassMargins[0] = left;
    compassMargins[1] = top;
    compassMargins[2] = right;
    compassMargins[3] = bottom;
  }

  public void setLogoEnabled(boolean enabled) {
    this.logoEnabled = enabled;
  }

  public void setAttributionEnabled(boolean enabled) {
    this.attributionEnabled = enabled;
  }

  public boolean isRotateGesturesEnabled() {
    return rotateGesturesEnabled;
  }

  public void setRotateGesturesEnabled(boolean enabled) {
    this.rotateGesturesEnabled = enabled;
  }

  public boolean isTiltGesturesEnabled() {
    return tiltGesturesEnabled;
  }

  public void setTiltGesturesEnabled(boolean enabled) {
    this.tiltGesturesEnabled = enabled;
  }

  public boolean isZoomGesturesEnabled() {
    return zoomGesturesEnabled;
  }

  public void setZoomGesturesEnabled(boolean enabled) {
    this.zoomGesturesEnabled = enabled;
  }

  public boolean isScrollGesturesEnabled() {
    return scrollGesturesEnabled;
  }

  public void setScrollGesturesEnabled(boolean enabled) {
    this.scrollGesturesEnabled = enabled;
  }

  public boolean isHorizontalScrollGesturesEnabled() {
    return horizontalScrollGesturesEnabled;
  }

  public boolean isDoubleTapGesturesEnabled() {
    return doubleTapGesturesEnabled;
  }

  public void setDoubleTapGesturesEnabled(boolean enabled) {
    this.doubleTapGesturesEnabled = enabled;
  }

  public void setQuickZoomGesturesEnabled(boolean enabled) {
    this.quickZoomGesturesEnabled = enabled;
  }

  /** Turns every gesture on or off. */
  public void setAllGesturesEnabled(boolean enabled) {
    setScrollGesturesEnabled(enabled);
    setRotateGesturesEnabled(enabled);
    setTiltGesturesEnabled(enabled);
    setZoomGesturesEnabled(enabled);
    setDoubleTapGesturesEnabled(enabled);
    setQuickZoomGesturesEnabled(enabled);
  }

  public void setFlingThreshold(long threshold) {
    this.flingThreshold = threshold;
  }

  public float getZoomRate() {
    return zoomRate;
  }

  public PointF getFocalPoint() {
    return focalPoint;
  }
}

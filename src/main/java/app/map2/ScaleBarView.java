/*
 * Draws a distance scale bar and its label over a map. Each recompute projects two screen points
 * along the bottom edge to coordinates, measures them with the haversine formula, rounds the
 * distance down to a 1, 2, 2.5 or 5 step, and sizes the bar to that step. Results are cached in
 * the last* fields and reused until the camera, padding, position or sizes change. map and mapView
 * must be assigned before anything is drawn; setLanguage and setNight change the text or colours
 * and request a redraw.
 */
package app.map2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import app.storage.NavInstructions;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/**
 * Lightweight scale bar drawn over the map.
 */
public final class ScaleBarView extends View {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final int[] mapLocation = new int[2];
  public final int[] viewLocation = new int[2];
  public final PointF scratchPoint = new PointF();
  public final Path barPath = new Path();
  public final DecimalFormat formatter = new DecimalFormat(
      "0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));
  public final float density;
  public MapLibreMap map;
  public MapView mapView;
  public boolean night;
  public double lastDistance = Double.NaN;
  public String label = "";
  public String lastLanguage = "";
  public CameraPosition lastCamera;
  public double lastLatitude;
  public double[] lastPadding;
  public float lastX;
  public float lastY;
  public float lastWidthPx;
  public int lastViewWidth;
  public int lastViewHeight;
  public float barLengthPx;
  public double lastMeters;
  public long lastUpdate;
  public String language = "zh-CN";

  public ScaleBarView(Context context) {
    super(context);
    density = getResources().getDisplayMetrics().density;
    paint.setTextSize(10 * density);
    paint.setTypeface(Typeface.DEFAULT);
    setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Great-circle distance on a sphere of radius 6 371 000 m. The value a is clamped to [0, 1] so
   * that rounding cannot push asin outside its domain.
   */
  public static double distanceMeters(LatLng from, LatLng to) {
    double lat1 = Math.toRadians(from.getLatitude());
    double lat2 = Math.toRadians(to.getLatitude());
    double deltaLat = Math.toRadians(
        to.getLatitude() - from.getLatitude());
    double deltaLng = Math.toRadians(
        to.getLongitude() - from.getLongitude());
    double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
        + Math.cos(lat1) * Math.cos(lat2)
        * Math.sin(deltaLng / 2) * Math.sin(deltaLng / 2);
    a = Math.max(0, Math.min(1, a));
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  @Override public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (map == null || mapView == null || getWidth() == 0) {
      return;
    }
    getLocationOnScreen(mapLocation);
    mapView.getLocationOnScreen(viewLocation);
    float left = 6 * density;
    float bottom = getHeight() - 5 * density;
    float maxWidth = getWidth() - 12 * density;
    // The origin is this view's offset from the map view plus the margin, so the projection is
    // sampled in map-view coordinates directly under the drawn bar.
    float originX = mapLocation[0] - viewLocation[0] + left;
    float originY = mapLocation[1] - viewLocation[1] + bottom;
    double meters;
    CameraPosition camera = map.getCameraPosition();
    // Only the target latitude is compared, not longitude, so panning purely east or west reuses
    // the cached bar.
    if (lastCamera == null
        || camera.target == null
        || Math.abs(camera.target.getLatitude() - lastLatitude) >= 1e-10
        || camera.zoom != lastCamera.zoom
        || camera.tilt != lastCamera.tilt
        || camera.bearing != lastCamera.bearing
        || !Arrays.equals(camera.padding, lastPadding)
        || originX != lastX
        || originY != lastY
        || maxWidth != lastWidthPx
        || mapView.getWidth() != lastViewWidth
        || mapView.getHeight() != lastViewHeight) {
      scratchPoint.set(originX, originY);
      LatLng from = map.getProjection().fromScreenLocation(scratchPoint);
      scratchPoint.set(originX + maxWidth, originY);
      LatLng to = map.getProjection().fromScreenLocation(scratchPoint);
      double screenMeters = distanceMeters(from, to);
      // For a degenerate projection the method returns before drawing anything in this pass.
      if (Double.isInfinite(screenMeters)
          || Double.isNaN(screenMeters)
          || screenMeters <= 0) {
        return;
      }

      double magnitude = Math.pow(
          10, Math.floor(Math.log10(screenMeters)));
      double ratio = screenMeters / magnitude;
      // Example: 3 700 m across maxWidth gives magnitude 1000 and ratio 3.7, so the factor is 2.5
      // and the bar shows 2 500 m across 2500/3700 of maxWidth.
      double factor = ratio >= 5 ? 5 : ratio >= 2.5 ? 2.5 : ratio >= 2 ? 2 : 1;
      meters = factor * magnitude;
      barLengthPx = (float) (maxWidth * meters / screenMeters);
      double changeLat = Math.abs(to.getLatitude() - from.getLatitude());
      double changeLng = Math.abs(
          Math.toRadians(to.getLongitude() - from.getLongitude()));
      // When north is up and both points share a latitude, the bar length is solved in closed form
      // from the haversine formula, as a share of the longitude span.
      if (camera.bearing == 0
          && changeLat < 1e-10
          && changeLng > 0
          && changeLng < Math.PI) {
        double sine = Math.min(1, Math.sin(meters / (2 * 6371000))
            / Math.cos(Math.toRadians(from.getLatitude())));
        barLengthPx = (float) (maxWidth * 2 * Math.asin(sine) / changeLng);
      } else {
        // Refine the bar length against the projection.
        float low = 0;
        float high = maxWidth;
        double lowMeters = 0;
        double highMeters = screenMeters;
        // Otherwise, up to 14 rounds of false-position search re-project the bar end. The search
        // stops once the error is within 0.5% of one pixel's meters or the bracket is under 0.01
        // px.
        for (int i = 0; i < 14; ++i) {
          scratchPoint.set(originX + barLengthPx, originY);
          LatLng segmentEnd =
              map.getProjection().fromScreenLocation(scratchPoint);
          double actual = distanceMeters(from, segmentEnd);
          if (Math.abs(actual - meters) <= screenMeters / maxWidth * 0.005) {
            break;
          }
          if (actual < meters) {
            lowMeters = actual;
            low = barLengthPx;
          } else {
            highMeters = actual;
            high = barLengthPx;
          }
          if (high - low < 0.01f) {
            barLengthPx = (low + high) / 2;
            break;
          }
          barLengthPx = (float) (low
              + (meters - lowMeters) * (high - low)
              / (highMeters - lowMeters));
          // If the interpolated length is not finite or falls outside the bracket, that round
          // bisects instead.
          if (Float.isInfinite(barLengthPx)
              || Float.isNaN(barLengthPx)
              || barLengthPx <= low
              || barLengthPx >= high) {
            barLengthPx = (low + high) / 2;
          }
        }
      }
      // The camera, latitude, a copy of the padding and the sizes are stored as the key that the
      // check above compares against.
      lastCamera = camera;
      lastLatitude = camera.target == null ? Double.NaN : camera.target.getLatitude();
      lastPadding = camera.padding == null ? null : camera.padding.clone();
      lastX = originX;
      lastY = originY;
      lastWidthPx = maxWidth;
      lastMeters = meters;
      lastViewWidth = mapView.getWidth();
      lastViewHeight = mapView.getHeight();
    } else {
      meters = lastMeters;
    }
    // The label is rebuilt only when the distance or language changes. From 1000 m it uses the
    // kilometre template, so 2500 becomes 2.5. Below that, %.0f in the meter template is replaced
    // with %s so the formatted number fits.
    if (meters != lastDistance || !language.equals(lastLanguage)) {
      String value = meters >= 1000
          ? String.format(
              Locale.ROOT,
              NavInstructions.lookupTranslation(language, "%s 公里"),
              formatter.format(meters / 1000))
          : String.format(
              Locale.ROOT,
              NavInstructions.lookupTranslation(language, "%.0f 米")
                  .replace("%.0f", "%s"),
              formatter.format(meters));
      label = value;
      lastDistance = meters;
      lastLanguage = language;
      setContentDescription(label);
    }
    barPath.rewind();
    barPath.moveTo(left, bottom - 4 * density);
    barPath.lineTo(left, bottom);
    barPath.lineTo(left + barLengthPx, bottom);
    barPath.lineTo(left + barLengthPx, bottom - 4 * density);
    // A wide translucent stroke of the path and text is drawn first, then a thin solid stroke and
    // filled text on top, which gives both an outline in the contrasting colour.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.5f * density);
    paint.setColor(night ? 0xCC101F2D : 0xCCFFFFFF);
    canvas.drawPath(barPath, paint);
    canvas.drawText(label, left, bottom - 7 * density, paint);
    paint.setStrokeWidth(1 * density);
    paint.setColor(night ? 0xFFC5D7E5 : 0xFF617487);
    canvas.drawPath(barPath, paint);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(label, left, bottom - 7 * density, paint);
  }

  public void setLanguage(String language) {
    this.language = NavInstructions.resolveLanguage(language);
    invalidate();
  }

  public void setNight(boolean flag) {
    night = flag;
    invalidate();
  }
}

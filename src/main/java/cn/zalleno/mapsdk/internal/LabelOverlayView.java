/*
 * Draws text labels for map point features over a MapLibre map and lays them out again on each
 * redraw. setFeatures keeps only Point features, caches their latitude/longitude pairs in one flat
 * array and trims the remembered placements. setMap moves the camera-move listener from the old
 * map to the new one, and each setter invalidates the view. onDraw projects every cached
 * coordinate to screen pixels and turns those points, the viewport and the obstacles into
 * density-independent units. It builds one candidate per visible feature, lets
 * MapUtils.placeLabels pick an anchor for each, stores the chosen anchors in placedLabels for the
 * next frame, and draws each placed label as a lighter stroke with a fill on top.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import app.map.CameraMoveListener;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

public final class LabelOverlayView extends View {
   public MapLibreMap map;
   /**
    * Starts as an immutable empty list; setFeatures replaces it with a mutable ArrayList in which
    * feature i owns slots 2i and 2i+1 of coordinates and screenCoordinates.
    */
   public List features = Collections.emptyList();
   public Supplier obstacles;
   public Supplier viewport;
   public final TextPaint textPaint = new TextPaint(1);
   /**
    * Keyed by a feature's "icon" property; a missing entry is drawn as no icon and gets a size of
    * 6 units.
    */
   public final HashMap iconBitmaps = new HashMap();
   /**
    * Maps a label key to the anchor index chosen on the last draw; it is passed into the zoom
    * check and into placement, then rebuilt after each draw.
    */
   public final HashMap placedLabels = new HashMap();
   /**
    * Holds latitude then longitude for each feature; screenCoordinates has the same length and
    * each draw overwrites it with x then y.
    */
   public double[] coordinates = new double[0];
   public double[] screenCoordinates = new double[0];
   public final CameraMoveListener cameraMoveListener = new CameraMoveListener(3, this);
   /**
    * Read once at construction; layout math divides pixels by it, so 540 px at density 3 becomes
    * 180 units.
    */
   public final float density = this.getResources().getDisplayMetrics().density;

   public LabelOverlayView(Context context) {
      super(context);
      this.textPaint.setTextSize(12.0F * this.density);
      this.textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
      this.textPaint.setColor(-11847379);
      this.setImportantForAccessibility(2);
   }

   /**
    * The old map is unregistered before the field is reassigned, so the shared listener is left on
    * at most one map.
    */
   public final void setMap(MapLibreMap newMap) {
      MapLibreMap oldMap = this.map;
      CameraMoveListener listener = this.cameraMoveListener;
      if (oldMap != null) {
         oldMap.removeOnCameraMoveListener(listener);
      }

      this.map = newMap;
      if (newMap != null) {
         newMap.addOnCameraMoveListener(listener);
      }

      this.invalidate();
   }

   public void setObstacles(Supplier<List<RectF>> obstacles) {
      this.obstacles = obstacles;
      this.invalidate();
   }

   public void setViewport(Supplier<RectF> viewport) {
      this.viewport = viewport;
      this.invalidate();
   }

   /**
    * collection must be non-null because features() is called on it directly; a null feature list
    * yields no labels.
    */
   public final void setFeatures(FeatureCollection collection) {
      this.features = new ArrayList();
      if (collection.features() != null) {
         Iterator iterator = collection.features().iterator();

         while(iterator.hasNext()) {
            Feature feature = (Feature)iterator.next();
            if (feature.geometry() instanceof Point) {
               this.features.add(feature);
            }
         }
      }

      // Three point features give arrays of length 6, with feature 1 at offsets 2 and 3.
      int length = this.features.size() * 2;
      this.coordinates = new double[length];
      this.screenCoordinates = new double[length];

      for(int index = 0; index < this.features.size(); ++index) {
         Point point = (Point)((Feature)this.features.get(index)).geometry();
         double[] coordinates = this.coordinates;
         int offset = index * 2;
         coordinates[offset] = point.latitude();
         this.coordinates[offset + 1] = point.longitude();
      }

      // Drops remembered placements whose keys are not among the values mapped from the new
      // feature list.
      this.placedLabels.keySet().retainAll((Collection)this.features.stream().map(new app.navigation2.FunctionMapper(25)).collect(Collectors.toSet()));
      this.invalidate();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Nothing is drawn until a map is set and the view has a non-zero width.
      if (this.map != null && this.getWidth() != 0) {
         if (!this.features.isEmpty()) {
            // The projection writes into screenCoordinates in place, so its length must match
            // coordinates, which setFeatures ensures.
            this.map.getProjection().toScreenLocations(this.coordinates, this.screenCoordinates);
            double zoom = this.map.getCameraPosition().zoom;
            double resolution = app.compat2.CompatUtil.resolutionAt(zoom, this.map.getCameraPosition().target.getLatitude());
            RectF viewportRect;
            // With no viewport supplier, the whole view is the placement area.
            if (this.viewport == null) {
               viewportRect = new RectF(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
            } else {
               viewportRect = (RectF)this.viewport.get();
            }

            float density = this.density;
            FloatRect bounds = new FloatRect(viewportRect.left / density, viewportRect.top / density, viewportRect.right / density, viewportRect.bottom / density);
            ArrayList obstacleRects = new ArrayList();
            if (this.obstacles != null) {
               Iterator obstacleIterator = ((List)this.obstacles.get()).iterator();

               while(obstacleIterator.hasNext()) {
                  RectF obstacle = (RectF)obstacleIterator.next();
                  float scale = density;
                  obstacleRects.add(new FloatRect(obstacle.left / density, obstacle.top / scale, obstacle.right / scale, obstacle.bottom / scale));
               }
            }

            ArrayList<LabelCandidate> candidates = new ArrayList<>();
            HashMap labelTexts = new HashMap(), labelFeatures = new HashMap();
            TextPaint paint = this.textPaint;
            // Line height plus 4 dp of padding, in dp; an ascent of -33 and a descent of 9 at
            // density 3 give (42 + 12) / 3 = 18.
            float labelHeight = (paint.descent() - paint.ascent() + 4.0F * density) / density;

            // Features are visited from last to first, so candidates holds them in reverse order.
            for (int index = this.features.size() - 1; index >= 0; --index) {
               Feature feature = (Feature) this.features.get(index);
               String key = feature.getStringProperty("captureLabel");
               // A feature is skipped only when captureVisible is present and false; when the
               // property is absent, the feature is shown.
               if (feature.hasProperty("captureVisible") && !feature.getBooleanProperty("captureVisible")) {
                  continue;
               }

               int offset = index * 2;
               float x = (float) (this.screenCoordinates[offset] / (double) density);
               float y = (float) (this.screenCoordinates[offset + 1] / (double) density);
               // Points whose projection is NaN or infinite are skipped, as are points outside
               // bounds; points on an edge stay in.
               if (!Float.isInfinite(x) && !Float.isNaN(x) && !Float.isInfinite(y) && !Float.isNaN(y) && !(x < bounds.left) && !(x > bounds.right) && !(y < bounds.top) && !(y > bounds.bottom)) {
                  double nameZoom = feature.hasProperty("captureNameZoom") ? feature.getNumberProperty("captureNameZoom").doubleValue() : 16.0;
                  if (!MapUtils.isAtLeastWithTolerance(this.placedLabels.containsKey(key), zoom, nameZoom)) {
                     continue;
                  }

                  // The width cap is the smaller of 180 dp and the view width minus 32 dp, in
                  // pixels; a 1080 px view at density 3 gives min(540, 984) = 540 px, and longer
                  // names end in an ellipsis.
                  String label = TextUtils.ellipsize(feature.getStringProperty("name"), this.textPaint, Math.min(density * 180.0F, (float) this.getWidth() - 32.0F * density), TextUtils.TruncateAt.END).toString();
                  Bitmap icon = null;
                  if (feature.hasProperty("icon")) {
                     icon = (Bitmap) this.iconBitmaps.get(feature.getStringProperty("icon"));
                  }

                  // Without an icon the size is 6; with one, it is the bitmap width in dp scaled
                  // by zoomOpacity(zoom).
                  float iconSize = icon == null ? 6.0F : (float) icon.getWidth() / density * RecentCollectionStyles.zoomOpacity(zoom);
                  int priority = feature.hasProperty("capturePriority") ? feature.getNumberProperty("capturePriority").intValue() : 40;
                  // The label width is the measured text in dp plus 4, which leaves room for the
                  // 2-unit inset used when drawing.
                  candidates.add(new LabelCandidate(key, "", x, y, this.textPaint.measureText(label) / density + 4.0F, labelHeight, iconSize, priority, false, true, true, true, false, false));
                  labelTexts.put(key, label);
                  labelFeatures.put(key, feature);
               }
            }

            app.navigation2.FunctionMapper factory = new app.navigation2.FunctionMapper(18);
            // The result is keyed by candidate id; placedLabels is still read here as the previous
            // frame's state.
            LinkedHashMap placements = MapUtils.placeLabels(candidates, bounds, obstacleRects, this.placedLabels, "", resolution, false, false, factory);
            // Cleared only after placement has read the old anchors; labels that did not get an
            // anchor of 0 or more drop out.
            this.placedLabels.clear();
            Iterator candidateIterator = candidates.iterator();

            while(candidateIterator.hasNext()) {
               LabelCandidate candidate = (LabelCandidate) candidateIterator.next();
               LabelPlacement placement = (LabelPlacement) placements.get(candidate.id);
               if (placement != null) {
                  int anchor = placement.anchor;
                  if (anchor >= 0) {
                     Integer anchorValue = anchor;
                     String candidateKey = candidate.id;
                     this.placedLabels.put(candidateKey, anchorValue);
                     Feature placedFeature = (Feature) labelFeatures.get(candidateKey);
                     String text = (String) labelTexts.get(candidateKey);
                     // The gap from the point is at least 14.4 dp, or half the icon plus 3; a 30
                     // dp icon gives 18.
                     float offsetDistance = Math.max(14.4F, candidate.iconSize / 2.0F + 3.0F);
                     float height = candidate.labelHeight;
                     float textX = candidate.x;
                     float textY = candidate.y;
                     // Anchor 0 puts the label right of the point, 1 below, 2 left, anything else above.
                     if (anchor == 0) {
                        textX += offsetDistance;
                        textY -= height / 2.0F;
                     } else if (anchor == 1) {
                        textX -= candidate.labelWidth / 2.0F;
                        textY += offsetDistance;
                     } else if (anchor == 2) {
                        // With a width of 50 and a gap of 14.4, textX becomes x - 64.4, so the
                        // label's right edge sits 14.4 left of the point.
                        textX -= offsetDistance + candidate.labelWidth;
                        textY -= height / 2.0F;
                     } else {
                        textX -= candidate.labelWidth / 2.0F;
                        textY -= offsetDistance + height;
                     }

                     int color;
                     if (placedFeature.hasProperty("captureColor")) {
                        // Color.parseColor throws IllegalArgumentException on a malformed string,
                        // which would abort this draw.
                        color = Color.parseColor(placedFeature.getStringProperty("captureColor"));
                     } else {
                        color = MapRouteUtils.parseColorHex("place");
                     }

                     TextPaint labelPaint = this.textPaint;
                     float descent = labelPaint.descent();
                     float ascent = labelPaint.ascent();
                     // The shared paint is changed here: a lightened stroke 2.6 dp wide goes down
                     // first, and the style is reset to FILL before the full-colour pass is drawn
                     // over it.
                     labelPaint.setColor(MapRouteUtils.lightenColor(color));
                     this.textPaint.setStyle(Paint.Style.STROKE);
                     this.textPaint.setStrokeJoin(Paint.Join.ROUND);
                     this.textPaint.setStrokeWidth(2.6F * density);
                     // The baseline centres the text in the label box: textY + (height - (descent
                     // + ascent) / density) / 2, converted back to pixels.
                     canvas.drawText(text, (textX + 2.0F) * density, (textY + (height - (descent + ascent) / density) / 2.0F) * density, this.textPaint);
                     this.textPaint.setStyle(Paint.Style.FILL);
                     this.textPaint.setColor(color);
                     canvas.drawText(text, (textX + 2.0F) * density, (textY + (height - (descent + ascent) / density) / 2.0F) * density, this.textPaint);
                  }
               }
            }

         }
      }
   }
}

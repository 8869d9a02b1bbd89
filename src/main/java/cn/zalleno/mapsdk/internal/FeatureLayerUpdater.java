/*
 * Filters a cached feature snapshot down to the point features that should show at the current
 * zoom. It then passes them, with their packed coordinates, to a ProjectionFrameTask posted for
 * the map view's next animation frame. The constructor only captures the camera, style, bounds,
 * feature lists and flags. run uses those values to filter and forwards almost all of them
 * unchanged, so the frame task works on the same snapshot the filter saw.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

/**
 * Every field is final and set once, so the runnable is a fixed snapshot. The list and map fields
 * are declared as interfaces, but the constructor takes ArrayList and HashMap, so the casts in run
 * hold.
 */
public final class FeatureLayerUpdater implements Runnable { public final CartographicLabelView mapView; public final CacheSnapshot source; public final double zoom, scale; public final Set<String> iconKeys, labelKeys; public final boolean allIconsVisible, clustered; public final long version; public final Style style; public final CameraPosition camera; public final PointF focusPoint; public final FloatRect fromBounds,toBounds; public final List<Feature> iconFeatures,labelFeatures; public final Map<String,Object> properties; public final String layerId,sourceId; public final LocationMode options; public final boolean animated; public final long durationMs;
public FeatureLayerUpdater(CartographicLabelView mapView, CacheSnapshot source, double zoom, Set<String> iconKeys, boolean allIconsVisible, Set<String> labelKeys, long version, Style style, CameraPosition camera, PointF focusPoint, FloatRect fromBounds, ArrayList<Feature> iconFeatures, FloatRect toBounds, ArrayList<Feature> labelFeatures, HashMap<String,Object> properties, String layerId, double scale, boolean clustered, LocationMode options, boolean animated, String sourceId, long durationMs){this.mapView=mapView;this.source=source;this.zoom=zoom;this.iconKeys=iconKeys;this.allIconsVisible=allIconsVisible;this.labelKeys=labelKeys;this.version=version;this.style=style;this.camera=camera;this.focusPoint=focusPoint;this.fromBounds=fromBounds;this.iconFeatures=iconFeatures;this.toBounds=toBounds;this.labelFeatures=labelFeatures;this.properties=properties;this.layerId=layerId;this.scale=scale;this.clustered=clustered;this.options=options;this.animated=animated;this.sourceId=sourceId;this.durationMs=durationMs;}
/**
 * A feature passes when it is a Point visible at this zoom by its minZoom rule and one more
 * condition holds: all icons are shown, it is icon-only, or its label passes the nameZoom rule.
 * Membership in iconKeys and labelKeys goes into those checks. Coordinates are packed latitude
 * first, so the third visible feature fills points[4] and points[5]. points is sized for every
 * item, while startPoints is sized to the visible count and left all zero.
 */
@Override public void run(){ CartographicLabelView target=mapView; ArrayList<Feature> visible = new ArrayList<>(); double[] points = new double[source.items.size()*2]; for(Feature feature : (List<Feature>) source.items){ String key=feature.getStringProperty("key"); if(feature.geometry() instanceof Point && CartographicLabelView.isVisibleAtZoom(feature,"minZoom",zoom,iconKeys.contains(key)) && (allIconsVisible || feature.hasProperty("iconOnly") || (feature.hasProperty("label") && CartographicLabelView.isVisibleAtZoom(feature,"nameZoom",zoom,labelKeys.contains(key))))) { Point p=(Point)feature.geometry(); points[visible.size()*2]=p.latitude(); points[visible.size()*2+1]=p.longitude(); visible.add(feature); } } double[] startPoints = new double[visible.size()*2]; target.postOnAnimation(new ProjectionFrameTask(mapView,version,style,startPoints,points,camera,focusPoint,visible,fromBounds,source,zoom,labelKeys,(ArrayList<Feature>)iconFeatures,toBounds,(ArrayList<Feature>)labelFeatures,(HashMap<String,Object>)properties,layerId,scale,allIconsVisible,clustered,options,animated,sourceId,durationMs)); }
}

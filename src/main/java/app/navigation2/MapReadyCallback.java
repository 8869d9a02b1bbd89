/*
 * Completes NavigationFragment setup once the MapLibre map is ready. It stores the map, runs the
 * fragment's deferred runnable and registers the camera, gesture, click and long-click listeners
 * that report back to the fragment. It then replaces the compass image, connects the scale bar
 * view to the map and sets a minimal background-only style, with StyleLoadHandler called when that
 * style loads. CameraIdleAction and CameraMoveListener are each registered several times, with
 * different kinds, at separate points.
 */
package app.navigation2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import app.map.NavigationSdkInitializer;
import app.map2.ScaleBarView;
import app.map2.PlainMapView;

import cn.zalleno.mapsdk.internal.CompassDrawable;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.UiSettings;

/** Configures the SDK map and routes its callbacks into the fragment. */
public final class MapReadyCallback implements OnMapReadyCallback {

    public final NavigationFragment owner;

    public MapReadyCallback(NavigationFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onMapReady(MapLibreMap map) {
        NavigationFragment owner = this.owner;
        owner.mapLibreMap = map;
        // The queued copy is removed before the runnable is run directly, so it does not run a
        // second time later. While the fragment is paused the runnable is dropped here, not run.
        owner.uiHandler.removeCallbacks(owner.backPressListener);
        if (!owner.paused) {
            owner.backPressListener.run();
        }
        owner.mapLibreMap.addOnCameraIdleListener(new CameraIdleAction(owner, 0));
        owner.mapLayer.attachMap(owner.mapLibreMap);
        owner.buildingLayer.attachMap(owner.mapLibreMap);
        owner.mapLibreMap.addOnCameraMoveStartedListener(new CameraMoveStartListener(0, owner));
        MapLibreMap mapLibre = owner.mapLibreMap;
        mapLibre.addOnMoveListener(new MapMoveListener(owner, mapLibre));
        mapLibre.addOnScaleListener(new PinchZoomListener(owner, mapLibre));
        mapLibre.addOnRotateListener(new RotateGestureListener(owner));
        mapLibre.addOnShoveListener(new ShoveGestureListener(owner));
        owner.mapLibreMap.addOnCameraIdleListener(new CameraIdleDispatcher(0, owner.lifecycleHelper));
        owner.mapLibreMap.addOnCameraMoveListener(new CameraMoveListener(owner, 0));

        owner.mapLibreMap.getUiSettings().setLogoEnabled(false);
        owner.mapLibreMap.getUiSettings().setAttributionEnabled(false);
        if (owner.mapLibreMap != null) {
            owner.mapLibreMap.getUiSettings().setLogoEnabled(false);
            owner.mapLibreMap.getUiSettings().setAttributionEnabled(false);
        }
        // Custom compass image: white disc with the compass drawable on top.
        UiSettings settings4 = owner.mapLibreMap.getUiSettings();
        android.content.Context ctx = owner.requireContext();
        int compassIconSize = CompassDrawable.STYLE_NORTH;
        float density = ctx.getResources().getDisplayMetrics().density;
        // Sizes are in dp multiplied by density. At density 2 the bitmap is 96 px square and the
        // disc radius is 47 px, so the anti-aliased edge stays inside the bitmap. The compass
        // drawable fills 12 to 84 px, leaving a 12 px white ring.
        int size = Math.round(48 * density);
        int pad = Math.round(6 * density);
        Bitmap compassBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the display density stops BitmapDrawable from rescaling it,
        // because it was already drawn in device pixels.
        compassBmp.setDensity(ctx.getResources().getDisplayMetrics().densityDpi);
        Canvas compassCanvas = new Canvas(compassBmp);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);
        float center = size / 2f;
        compassCanvas.drawCircle(center, center, center - 1f, bgPaint);
        NavigationSdkInitializer.ensureInitialized(ctx);
        CompassDrawable cd = new CompassDrawable();
        cd.setBounds(pad, pad, size - pad, size - pad);
        cd.draw(compassCanvas);
        settings4.setCompassImage(new BitmapDrawable(ctx.getResources(), compassBmp));
        owner.updateCompassPosition();
        ScaleBarView compassView = owner.compassView;
        MapLibreMap mapHandle = owner.mapLibreMap;
        PlainMapView layerMapView = owner.mapView;
        compassView.map = mapHandle;
        compassView.mapView = layerMapView;
        // Clearing lastCamera drops any camera state cached from an earlier map before the view
        // redraws against this one.
        compassView.lastCamera = null;
        compassView.invalidate();
        owner.mapLibreMap.addOnCameraIdleListener(new CameraIdleAction(owner, 1));
        owner.mapLibreMap.addOnCameraMoveListener(new CameraMoveListener(owner, 1));

        owner.mapLibreMap.getUiSettings().setFlingThreshold(300L);
        owner.mapLibreMap.getUiSettings().setCompassFadeFacingNorth(false);
        owner.mapLibreMap.getUiSettings().setDoubleTapGesturesEnabled(true);
        // The initial camera comes from the fragment's state and is applied before the style
        // starts loading.
        owner.mapLibreMap.setCameraPosition(owner.buildCameraPosition());
        // This is a version 8 style with no sources and a single light grey background layer. It
        // gives the map a plain background until StyleLoadHandler runs after the style loads.
        String baseStyle = "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}}]}";
        Style.Builder builder = new Style.Builder().fromJson(baseStyle);
        owner.mapLibreMap.setStyle(builder,
                new StyleLoadHandler(owner));
        owner.mapLibreMap.addOnMapClickListener(new MapClickHandler(0, owner));
        owner.mapLibreMap.addOnMapLongClickListener(new PoiLongClickListener(owner));
        owner.mapLibreMap.addOnCameraIdleListener(new CameraIdleAction(owner, 2));
    }

}

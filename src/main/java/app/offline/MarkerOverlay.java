package app.offline;

import android.graphics.PointF;
import android.view.View;

import app.map.MapMarker;

import org.maplibre.android.geometry.LatLng;

/**
 * A marker's info overlay: a view in the map's overlay layout, kept centred above the marker's
 * screen point. owner is the MapMarker, content its MarkerContent, bitmap the rendered View
 * payload (or null) and view the overlay view. Only kind 0 is created.
 */
public final class MarkerOverlay {
    public final int kind;
    public Object owner;
    public Object content;
    public Object bitmap;
    public Object view;

    public MarkerOverlay(int kind) { this.kind = kind; }

    /**
     * Moves the view so its bottom centre sits on the marker's projected point.
     */
    public final void updateLayout() {
        MapMarker marker = (MapMarker) owner;
        View overlayView = (View) view;
        if (marker == null || overlayView == null || marker.removed || marker.map.destroyed) return;
        PointF point = marker.map.map.getProjection().toScreenLocation(new LatLng(marker.position.latitude, marker.position.longitude));
        overlayView.setTranslationX(point.x - overlayView.getWidth() / 2.0F);
        overlayView.setTranslationY(point.y - overlayView.getHeight());
    }
}

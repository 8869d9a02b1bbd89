/*
 * Gathers a marker's settings: position, visibility, title and snippet text, a copied icon, an
 * info-window adapter, view or content, and whether it can be dragged.
 */
package app.geo2;

import android.view.View;

import app.content.MarkerContent;

import org.maplibre.android.maps.MapLibreMap.InfoWindowAdapter;

public final class MarkerOptions2 {
    public LatLng2 position;

    public boolean visible = true;
    public String title = "";
    public String snippet = "";
    public BitmapCopy icon;
    public InfoWindowAdapter infoWindowAdapter;
    public View infoView;
    public MarkerContent infoContent;
    public boolean draggable;
}

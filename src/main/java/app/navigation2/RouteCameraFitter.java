/*
 * Animates the camera so the route, plus any pending route, fits in the part of the map not
 * covered by visible panels. The runnable exits early if the map, view, route or navigating flag
 * captured at construction no longer match the owner, or if the view has no size yet. It builds
 * bounds from both geometries and widens bounds that are almost a single point. It then sets each
 * side's padding from a base inset and the panels, scales opposing pairs to at most 70% of the
 * view, and animates for 500 ms. Zoom is capped at 19.5, and bearing and tilt are reset.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

public final class RouteCameraFitter implements Runnable {
    public final NavigationFragment owner;

    public final MapLibreMap map;

    public final MapView mapView;

    public final ZallenoRoute route;

    public final boolean navigating;

    public RouteCameraFitter(NavigationFragment owner, MapLibreMap map, MapView mapView, ZallenoRoute route, boolean navigating) {
        this.owner = owner;
        this.map = map;
        this.mapView = mapView;
        this.route = route;
        this.navigating = navigating;
    }

    @Override
    public final void run() {
                // These are reference comparisons, so a map, view or route replaced since this was
                // posted makes the run stale, and the camera is left alone.
                if (owner.mapLibreMap != map || owner.mapView != mapView) return;
                if (owner.currentRoute != route || owner.isNavigating != navigating) return;

                int mapViewWidth = mapView.getWidth();
                int mapViewHeight = mapView.getHeight();
                // A view that hasn't been laid out reports size 0, so the fit is skipped and isn't
                // retried here.
                if (mapViewWidth == 0 || mapViewHeight == 0) return;

                List<LatLng> mapPoints = new ArrayList<>();
                for (ZallenoLatLng place : route.getGeometry()) {
                    mapPoints.add(NavigationFragment.toMapLibreLatLng(place));
                }

                if (owner.pendingRoute != null) {
                    for (ZallenoLatLng place : owner.pendingRoute.getGeometry()) {
                        mapPoints.add(NavigationFragment.toMapLibreLatLng(place));
                    }
                }
                LatLngBounds bounds = new LatLngBounds.Builder().includes(mapPoints).build();

                double latSpan = bounds.getLatitudeSpan();
                double lngSpan = bounds.getLongitudeSpan();
                // Spans under 0.0001° on both axes count as one point. Two corners are added
                // 0.00005° away, clamped to ±85 latitude and ±180 longitude. For example, a center
                // at 30.0, 120.0 adds corners at 30.00005, 120.00005 and 29.99995, 119.99995.
                boolean isSinglePoint = latSpan < 0.0001 && lngSpan < 0.0001;
                if (isSinglePoint) {
                    LatLng center = mapPoints.get(0);
                    double offset = 0.00005;
                    mapPoints.add(new LatLng(Math.min(85.0, center.getLatitude() + offset), Math.min(180.0, center.getLongitude() + offset)));
                    mapPoints.add(new LatLng(Math.max(-85.0, center.getLatitude() - offset), Math.max(-180.0, center.getLongitude() - offset)));
                    bounds = new LatLngBounds.Builder().includes(mapPoints).build();
                }

                // Stop running camera transitions before animating.
                map.cancelTransitions();

                // Reset padding, then work out padding around the visible overlays
                map.setPadding(0, 0, 0, 0);

                int[] mapLoc = new int[2];
                // The map's screen origin turns each panel's screen position into an offset within
                // the map.
                owner.mapView.getLocationOnScreen(mapLoc);
                int mapW = owner.mapView.getWidth();
                int mapH = owner.mapView.getHeight();

                // Each side starts from an owner field plus a 24 dp margin.
                int pLeft = owner.cameraPadding + owner.dpToPx(24);
                int pRight = owner.padding + owner.dpToPx(24);
                int pTop = owner.counter + owner.dpToPx(24);
                int pBottom = owner.bottomPadding + owner.dpToPx(24);


                // Panels are measured only when the config has built-in controls. While
                // navigating, fixed extra space is used instead: 166 dp top, 106 dp bottom and 24
                // dp right.
                if (owner.mapConfig.hasBuiltInControls()) {
                    if (owner.isNavigating) {
                        pTop += owner.dpToPx(166);
                        pBottom += owner.dpToPx(106);
                        pRight += owner.dpToPx(24);
                    } else {
                        // Keep the route below this panel
                        if (owner.bottomPanel2 != null && owner.bottomPanel2.isShown()) {
                            int[] loc = new int[2]; owner.bottomPanel2.getLocationOnScreen(loc);
                            int relativeTop = loc[1] - mapLoc[1];
                            int relativeBottom = relativeTop + owner.bottomPanel2.getHeight();
                            // For example, a panel at map-relative y 40 px and 200 px tall, with
                            // 16 dp equal to 48 px, makes the top padding at least 288 px.
                            pTop = Math.max(pTop, relativeBottom + owner.dpToPx(16));
                        }
                        // Keep the route above this panel
                        if (owner.destinationPanel != null && owner.destinationPanel.isShown()) {
                            int[] loc = new int[2]; owner.destinationPanel.getLocationOnScreen(loc);
                            int relativeTop = loc[1] - mapLoc[1];
                            int relativeHeight = mapH - relativeTop;
                            // The bottom padding is at least the distance from the panel's top to
                            // the map's bottom, plus 16 dp.
                            pBottom = Math.max(pBottom, relativeHeight + owner.dpToPx(16));
                        }
                        // Keep the route right of this bar
                        if (owner.bottomBar != null && owner.bottomBar.isShown()) {
                            int[] loc = new int[2]; owner.bottomBar.getLocationOnScreen(loc);
                            int relativeRight = loc[0] - mapLoc[0];
                            int relativeWidth = relativeRight + owner.bottomBar.getWidth();
                            pLeft = Math.max(pLeft, relativeWidth + owner.dpToPx(16));
                        }
                        // Keep the route left of this sheet
                        if (owner.bottomSheet != null && owner.bottomSheet.isShown()) {
                            int[] loc = new int[2]; owner.bottomSheet.getLocationOnScreen(loc);
                            int relativeLeft = loc[0] - mapLoc[0];
                            int relativeWidth = mapW - relativeLeft;
                            // The right padding is at least the width from the sheet's left edge
                            // to the map's right edge, plus 16 dp.
                            pRight = Math.max(pRight, relativeWidth + owner.dpToPx(16));
                        }
                    }
                }

                int[] padding = new int[4];
                // Scale the paddings down proportionally so that each opposing pair
                // never exceeds 70% of the corresponding viewport dimension.
                double maxHorizontal = mapW * 0.7;
                // Math.max(1, …) prevents division by zero when both paddings are 0.
                double sumHorizontal = Math.max(1, pLeft + pRight);
                // For example, a 1000 px map with 500 px on each side gives a limit of 700 and a
                // ratio of 0.7, so each side becomes 350. Sums of 700 or less keep a ratio of 1.
                double horizontalRatio = Math.min(1.0, maxHorizontal / sumHorizontal);

                double maxVertical = mapH * 0.7;
                double sumVertical = Math.max(1, pTop + pBottom);
                double verticalRatio = Math.min(1.0, maxVertical / sumVertical);

                // The array order is left, top, right, bottom, and each cast truncates toward
                // zero.
                padding[0] = (int) (pLeft * horizontalRatio);
                padding[1] = (int) (pTop * verticalRatio);
                padding[2] = (int) (pRight * horizontalRatio);
                padding[3] = (int) (pBottom * verticalRatio);

                CameraPosition position = map.getCameraForLatLngBounds(bounds, padding, 0.0, 0.0);
                // A null position means no camera could be computed for these bounds, and the
                // camera doesn't move.
                if (position != null) {
                    // Cap the zoom at 19.5 and reset bearing and tilt.
                    position = new CameraPosition.Builder(position)
                            .zoom(Math.min(19.5, position.zoom))
                            .bearing(0.0)
                            .tilt(0.0)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
                }
            }
        }

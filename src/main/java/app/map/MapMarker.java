/*
 * Wraps one MapLibre marker with its position, title, drag and info-window flags, plus an optional
 * overlay view that is built from MarkerContent and placed in the controller's overlay layout.
 * setContent and showInfo go through checkNotRemoved, so using the marker after removal throws.
 * remove detaches the native marker, drops the controller's id entry and drag reference, and frees
 * the overlay view and bitmap.
 */
package app.map;

import app.compat2.CompatUtil;
import app.content.MarkerContent;
import app.geo2.BitmapCopy;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.offline.MarkerOverlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.maplibre.android.annotations.Marker;

public final class MapMarker {
    public final MapController map;
    public final Marker marker;
    /**
     * Mutable; the map view's touch handling moves it while the marker is dragged.
     */
    public LatLng2 position;
    public final String title;
    public final boolean draggable;
    public View iconView;
    public final boolean onMap = true;
    public boolean removed;
    /**
     * Taken from the options' visible flag; showInfo does nothing while it is false.
     */
    public boolean infoWindowEnabled = true;
    /**
     * Null while the marker has no content; setContent rebuilds it and remove frees it.
     */
    public MarkerOverlay overlay;
    public MarkerContent content;

    public MapMarker(MapController map, Marker marker, MarkerOptions2 options, BitmapCopy copy) {
        this.map = map;
        this.marker = marker;
        marker.getId();
        position = options.position;
        title = options.title;
        iconView = options.infoView;
        draggable = options.draggable;
        infoWindowEnabled = options.visible;
    }

    public final void checkNotRemoved() {
        map.checkMainThread();
        if (removed) {
            throw new IllegalStateException("Marker removed");
        }
    }

    /**
     * Repeat calls return without effect.
     */
    public final void remove() {
        MapController controller = map;
        controller.checkMainThread();
        if (removed) {
            return;
        }
        if (onMap) {
            controller.map.removeMarker(marker);
        }
        controller.markersById.remove(Long.valueOf(marker.getId()));
        // Ends an in-progress drag of this marker, so touch dispatch stops moving it.
        if (controller.pendingMarker == this) {
            controller.pendingMarker = null;
        }
        removed = true;
        MarkerOverlay markerOverlay = overlay;
        if (markerOverlay != null) {
            ((MapMarker) markerOverlay.owner).map.overlayLayout.removeView((View) markerOverlay.view);
            // The bitmap was copied for this overlay in setContent; text labels have none.
            if (((Bitmap) markerOverlay.bitmap) != null) {
                ((Bitmap) markerOverlay.bitmap).recycle();
            }
        }
        overlay = null;
        content = null;
    }

    public final void setContent(MarkerContent markerContent) {
        checkNotRemoved();
        // A new MarkerContent is built from the argument; null clears both the content and the
        // overlay.
        MarkerContent markerContent2 = markerContent == null ? null : new MarkerContent(markerContent);
        MarkerOverlay markerOverlayLocal = null;
        if (markerContent2 != null) {
            markerOverlayLocal = new MarkerOverlay(0);
            markerOverlayLocal.owner = this;
            markerOverlayLocal.content = markerContent2;
            FrameLayout frameLayout = map.overlayLayout;
            Object obj = markerContent2.payload;
            // A View payload is rendered to a bitmap, copied as an immutable ARGB_8888 image and
            // shown in an ImageView; any other payload is cast to String and shown as a styled
            // text label.
            if (obj instanceof View) {
                BitmapCopy copy = CompatUtil.createMarkerBitmap((View) obj);
                markerOverlayLocal.bitmap = copy.bitmap.copy(Bitmap.Config.ARGB_8888, false);
                ImageView imageView = new ImageView(frameLayout.getContext());
                imageView.setImageBitmap((Bitmap) markerOverlayLocal.bitmap);
                markerOverlayLocal.view = imageView;
            } else {
                markerOverlayLocal.bitmap = null;
                TextView textView = new TextView(frameLayout.getContext());
                textView.setText((String) markerContent2.payload);
                textView.setTextSize(12.0f);
                textView.setTextColor(Color.rgb(36, 60, 80));
                Resources resources = frameLayout.getResources();
                // Sizes scale with density: 2.0 gives 10 px horizontal and 4 px vertical padding,
                // a 6 px corner radius and a 2 px border. The border never drops below 1 px, so
                // density 0.4 still gets 1.
                float density = resources.getDisplayMetrics().density;
                int round = Math.round(5.0f * density);
                int round2 = Math.round(2.0f * density);
                textView.setPadding(round, round2, round, round2);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(-1);
                gradientDrawable.setCornerRadius(density * 3.0f);
                gradientDrawable.setStroke(Math.max(1, Math.round(density * 1.0f)), Color.rgb(212, 224, 236));
                textView.setBackground(gradientDrawable);
                markerOverlayLocal.view = textView;
            }
            ((View) markerOverlayLocal.view).setClickable(false);
            ((View) markerOverlayLocal.view).setFocusable(false);
            frameLayout.addView((View) markerOverlayLocal.view, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
            View targetView = (View) markerOverlayLocal.view;
            MarkerOverlay overlayLocal = markerOverlayLocal;
            // Kind 0 makes the handler re-run this overlay's updateLayout whenever the view's
            // layout changes, for example once its size is measured.
            targetView.addOnLayoutChangeListener(new LayoutChangeHandler(0, overlayLocal));
            markerOverlayLocal.updateLayout();
        }
        // The new overlay is fully built before the old one is detached and its bitmap recycled.
        MarkerOverlay oldOverlay = overlay;
        if (oldOverlay != null) {
            ((MapMarker) oldOverlay.owner).map.overlayLayout.removeView((View) oldOverlay.view);
            Bitmap oldBitmap = (Bitmap) oldOverlay.bitmap;
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
        }
        content = markerContent2;
        overlay = markerOverlayLocal;
    }

    public final void showInfo() {
        checkNotRemoved();
        if (onMap && infoWindowEnabled) {
            MapController controller = map;
            // Shown only when the marker's info window is enabled.
            marker.showInfoWindow(controller.map, controller.mapView);
        }
    }
}

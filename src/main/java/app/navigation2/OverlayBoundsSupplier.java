/*
 * Supplies screen areas to NavigationFragment as raw Objects. Kind 0 returns the fragment's
 * visible rectangle. Any other kind returns padded rectangles, in map-view coordinates, for the
 * bottom sheet, compass and location views that are currently shown.
 */
package app.navigation2;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class OverlayBoundsSupplier implements Supplier {

    public final NavigationFragment owner;
    public final int kind;
    public OverlayBoundsSupplier(NavigationFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final Object get() {
        NavigationFragment owner = this.owner;
        switch (this.kind) {
            case 0:
                return owner.getVisibleRect();
            default: {
                ArrayList<RectF> bounds = new ArrayList<>();
                int[] mapOffset = new int[2];
                int[] viewOffset = new int[2];
                owner.mapView.getLocationOnScreen(mapOffset);
                View[] overlays = new View[]{owner.bottomSheet, owner.compassView, owner.locationProvider2};
                for (View v : overlays) {
                    if (v != null && v.isShown()) {
                        v.getLocationOnScreen(viewOffset);
                        // Subtracting the map's screen offset converts to map-view coordinates,
                        // and each side grows by 4 dp. For example, with the map at (0, 100), a
                        // 200 x 80 view at (20, 700) and dpToPx(4) = 8, the rectangle is (12, 592,
                        // 228, 688). Hidden or null views are skipped, so the list can be empty.
                        float left = viewOffset[0] - mapOffset[0] - owner.dpToPx(4);
                        float top = viewOffset[1] - mapOffset[1] - owner.dpToPx(4);
                        float right = viewOffset[0] - mapOffset[0] + v.getWidth() + owner.dpToPx(4);
                        float bottom = viewOffset[1] - mapOffset[1] + v.getHeight() + owner.dpToPx(4);
                        bounds.add(new RectF(left, top, right, bottom));
                    }
                }
                return bounds;
            }
        }
    }
}

/*
 * Supplies missing town images to the night style on demand. For an image id starting with
 * shan-town-, it finds the bitmap supplier registered in the geofence tracker's townsByImage. It
 * reuses a bitmap from the tracker's LruCache or builds and caches one, then adds it to the style.
 */
package app.navigation2;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.zalleno.mapsdk.internal.OverviewManifest;

import java.util.function.Supplier;

import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

public final class StyleImageMissingListener implements MapView.OnStyleImageMissingListener {
	public final NavigationFragment controller;

	public StyleImageMissingListener(NavigationFragment controller) {
		this.controller = controller;
	}

	@Override
	public final void onStyleImageMissing(String imageId) {
		NavigationFragment ctrl = controller;
		if (ctrl.geofenceTracker == null || ctrl.mapLibreMap == null
				|| !imageId.startsWith("shan-town-")) {
			return;
		}

		Style style = ctrl.mapLibreMap.getStyle();
		// Only the night style gets these images; a missing image in any other style is left as
		// is.
		if (style == null || style != ctrl.nightStyle) {
			return;
		}

		OverviewManifest manifest = ctrl.geofenceTracker;
		Supplier<Bitmap> task = (Supplier<Bitmap>) manifest.townsByImage.get(imageId);
		if (task == null) {
			return;
		}

		LruCache<String, Bitmap> cache = manifest.tileCache;
		Bitmap bitmap = cache.get(imageId);
		if (bitmap == null) {
			bitmap = task.get();
			cache.put(imageId, bitmap);
		}

		style.addImage(imageId, bitmap);
	}
}

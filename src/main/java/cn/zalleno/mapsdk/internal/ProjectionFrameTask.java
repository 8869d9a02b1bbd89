/*
 * Projects a batch of map coordinates to screen positions in slices spread over animation frames,
 * then hands the finished array to a SymbolPlacementTask on the controller's executor, together
 * with every other captured value. Each run checks that the controller's revision, map and style
 * still match the snapshot, and stops quietly if they don't. coords is overwritten in place with
 * screen positions relative to the anchor, and frameIndex records progress between frames.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Projection;
import org.maplibre.android.maps.Style;

public final class ProjectionFrameTask implements Runnable {
	public final CartographicLabelView controller;
	public final long generation;
	public final Style style;
	public final double[] sourceCoords;
	public final double[] coords;
	public double[] screenX = new double[0];
	public double[] screenY = new double[0];
	public int frameIndex;
	public final ArrayList sources;
	public final HashMap sourceMap;
	public final String sourceId;
	public final ArrayList labels;
	public final CameraPosition camera;
	public final PointF anchor;
	public final double bearing;
	public final FloatRect imageState;
	public final FloatRect labelState;
	public final CacheSnapshot animation;
	public final boolean enabled;
	public final double scale;
	public final Set visibleIds;
	public final String styleName;
	public final LocationMode filter;
	public final ArrayList imageList;
	public final boolean night;
	public final boolean visible;
	public final long startTime;

	public ProjectionFrameTask(CartographicLabelView controller, long generation, Style style, double[] coords, double[] sourceCoords,
			CameraPosition camera, PointF anchor, ArrayList labels, FloatRect labelState, CacheSnapshot animation,
			double scale, Set visibleIds, ArrayList imageList, FloatRect imageState, ArrayList sources, HashMap sourceMap,
										String sourceId, double bearing, boolean night, boolean enabled, LocationMode filter, boolean visible,
			String styleName, long startTime) {
		this.controller = controller;
		this.generation = generation;
		this.style = style;
		this.coords = coords;
		this.sourceCoords = sourceCoords;
		this.camera = camera;
		this.anchor = anchor;
		this.labels = labels;
		this.labelState = labelState;
		this.animation = animation;
		this.scale = scale;
		this.visibleIds = visibleIds;
		this.imageList = imageList;
		this.imageState = imageState;
		this.sources = sources;
		this.sourceMap = sourceMap;
		this.sourceId = sourceId;
		this.bearing = bearing;
		this.night = night;
		this.enabled = enabled;
		this.filter = filter;
		this.visible = visible;
		this.styleName = styleName;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		// A newer revision, a missing map or a replaced style makes this snapshot stale, so it is
		// dropped without touching updating.
		if (generation != controller.revision || controller.map == null
				|| controller.map.getStyle() != style) {
			return;
		}
		// When detail work is deferred the task ends here and clears updating, so the controller
		// is not left marked busy.
		if (controller.detailsDeferred) {
			controller.updating = false;
			return;
		}
		if (frameIndex < coords.length) {
			long projectStart = System.nanoTime();
			// Slices hold 512 or 1024 doubles, that is 256 or 512 interleaved x/y pairs. With 2500
			// values and no delayed frames the slices are 1024, 1024 and 452.
			int count = Math.min(coords.length - frameIndex,
					(controller.useDelayedFrames ? 256 : 512) * 2);
			// The buffers are reused while the slice size stays the same, so usually only the
			// final shorter slice allocates.
			if (screenX.length != count) {
				screenX = new double[count];
				screenY = new double[count];
			}
			System.arraycopy(sourceCoords, frameIndex, screenX, 0, count);
			Projection projection = controller.map.getProjection();
			// toScreenLocations reads the pairs from screenX and writes the projected pairs into
			// screenY, which the loop below reads.
			projection.toScreenLocations(screenX, screenY);
			PointF targetScreen = projection.toScreenLocation(camera.target);
			// The origin is the camera target's screen point minus the anchor, so subtracting it
			// puts the camera target on the anchor.
			double originX = targetScreen.x - anchor.x;
			double originY = targetScreen.y - anchor.y;
			for (int i = 0; i < screenY.length; i += 2) {
				coords[frameIndex + i] = screenY[i] - originX;
				coords[frameIndex + i + 1] = screenY[i + 1] - originY;
			}
			frameIndex += count;
			// pendingTime keeps the longest slice time seen, in nanoseconds.
			controller.pendingTime = Math.max(controller.pendingTime,
					System.nanoTime() - projectStart);
		}
		if (frameIndex < coords.length) {
			// Unfinished work is reposted for the next animation frame instead of looping, which
			// bounds each frame's share.
			controller.postOnAnimation(this);
			return;
		}
		try {
			controller.executor.execute(
					new SymbolPlacementTask(this, labels, coords, labelState,
							animation, scale, visibleIds, imageList,
							imageState, sources, sourceMap,
							sourceId, bearing, night, enabled, filter, visible,
							generation, style, styleName, camera, anchor,
							startTime));
		} catch (RejectedExecutionException ignored) {
			// A refused placement task also clears updating, as the deferred path does.
			controller.updating = false;
		}
	}
}

/*
 * In mode 0, groups projected screen points on ClusterManager's worker thread, either by grid cell
 * or one group per point. It builds a ClusterSummary per group in first-seen order and posts the
 * result to the main handler with the version it was created with, unless the thread was
 * interrupted. In mode 1, pushes a GeoJSON string into the map style's data source, but only while
 * the view still has the same generation and the same pending data object captured at creation,
 * and only when the string differs from the last one applied. The fields are shared between modes:
 * payload, extra and gridMode mean different things in each.
 */
package app.map;

import app.map2.ClusterSummary;
import app.map2.ScreenPoint;
import app.navigation2.FunctionMapper;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * One Runnable with two jobs. Mode 0 groups screen points for ClusterManager off the main thread,
 * and mode 1 applies GeoJSON for ManagedMapView.
 */
public final class MapTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;
    /**
     * In mode 1 this holds the animate flag.
     */
    public final boolean gridMode;
    public final long version;
    public final Object extra;

    public MapTask(ClusterManager owner, ArrayList projectedItems, boolean clustered, long version, List clusterItems) {
        this.mode = 0;
        this.owner = owner;
        this.payload = projectedItems;
        this.gridMode = clustered;
        this.version = version;
        this.extra = clusterItems;
    }

    public MapTask(ManagedMapView owner, long generation, JSONObject data, String geoJson, boolean animate) {
        this.mode = 1;
        this.owner = owner;
        this.version = generation;
        this.payload = data;
        this.extra = geoJson;
        this.gridMode = animate;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ClusterManager manager = (ClusterManager)this.owner;
                int size = manager.gridSize;
                // Guards the division below; ClusterManager always supplies 60.
                if (size <= 0) {
                    throw new IllegalArgumentException("Positive grid size required");
                }
                // Insertion order keeps the groups, and so the summaries, in the order their first
                // point was seen.
                LinkedHashMap clusterGroups = new LinkedHashMap();
                Iterator i = ((List)this.payload).iterator();
                List result;
                while (true) {
                    if (!i.hasNext()) {
                        ArrayList summaries = new ArrayList();
                        result = summaries;
                        for (List group : (Collection<List>)clusterGroups.values()) {
                            summaries.add(new ClusterSummary(group));
                        }
                        break;
                    }
                    ScreenPoint next = (ScreenPoint)i.next();
                    // Set by future.cancel(true) or shutdownNow. The loop then ends with an empty
                    // result, and the post below is skipped.
                    if (Thread.currentThread().isInterrupted()) {
                        result = Collections.emptyList();
                        break;
                    }
                    // Grid cell key when zoomed out, otherwise one group per point
                    StringBuilder key;
                    if (this.gridMode) {
                        key = new StringBuilder();
                        double cellSize = size;
                        // For example, with 60 px cells, a point at (130, 45) gets the key "2:0".
                        // Because of floor, x = −10 falls in cell −1, not 0.
                        key.append((long)Math.floor(next.screenX / cellSize));
                        key.append(":");
                        key.append((long)Math.floor(next.screenY / cellSize));
                    } else {
                        // The per-point key uses the item index, which is unique, so each point
                        // forms its own group.
                        key = new StringBuilder("point:");
                        key.append(next.id);
                    }
                    ((List)clusterGroups.computeIfAbsent(key.toString(), new FunctionMapper(6))).add(next);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    // The results go to the main thread together with the submit-time version and
                    // the item list, so outdated passes can be discarded there.
                    manager.mainHandler.post(new app.navigation2.MapTask(manager, this.version, result, (List)this.extra, 2));
                }
                return;
            }
            default: {
                ManagedMapView mapView = (ManagedMapView)this.owner;
                // pendingData is compared by identity, so newer data, even if equal, turns this
                // task into a no-op.
                if (!mapView.destroyed && mapView.resumed && mapView.generation == this.version
                        && mapView.pendingData == (JSONObject)this.payload) {
                    MapController controller = mapView.map;
                    if (controller != null && !controller.destroyed) {
                        controller.checkMainThread();
                        // The destroyed flag is read again after the thread check before the style
                        // is touched.
                        if (!controller.destroyed) {
                            String current = controller.styleId;
                            String geoJson = (String)this.extra;
                            // styleId holds the last GeoJSON string applied. An identical string
                            // skips the source update, the refresh flag and the filter update.
                            if (!geoJson.equals(current)) {
                                ((GeoJsonSource)controller.map.getStyle().getSource("zalleno-data")).setGeoJson(geoJson);
                                controller.styleId = geoJson;
                                controller.pendingRefresh = true;
                                controller.updateFilters();
                            }
                            // OR-ing means a requested animation is never cleared here; it stays
                            // set until other code resets it.
                            controller.pendingAnimate |= this.gridMode;
                        }
                    }
                }
                return;
            }
        }
    }
}

/*
 * Indexes the car-accessible roads passed to the constructor for spatial lookup. Each segment
 * between consecutive points becomes a RoadDistanceInfo filed under every 0.001-degree grid cell
 * its bounding box covers, or in largeSegments when that box spans more than 100 cells. Vertices
 * are keyed by coordinates rounded to 1e-6 degree, and roads sharing a vertex are recorded as
 * connected. The build throws CancellationException once the thread is interrupted, and
 * IllegalArgumentException past 500000 segments.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class RoadSegmentIndex {
    /**
     * Keys are "cellX:cellY" strings from toGridCell; values are lists of RoadDistanceInfo.
     */
    public final HashMap cellSegments;
    public int segmentCount;
    /**
     * Maps each road id to the ids of all roads sharing a vertex with it, including its own id.
     */
    public final HashMap connectedRoads;
    public final ArrayList largeSegments;
    public MatchResult roadIndex;
    public long lastTimestamp;
    public long lastUpdate = Long.MIN_VALUE;

    public RoadSegmentIndex(ArrayList roads) {
        this.cellSegments = new HashMap<>();
        this.largeSegments = new ArrayList<>();
        this.connectedRoads = new HashMap<>();
        int intCount = 0;
        // Ids of the roads passing through each vertex, keyed by rounded coordinates
        HashMap roadsByPoint = new HashMap<>();
        for (ZallenoRoad r : (ArrayList<ZallenoRoad>) roads) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            if (r.allowsCars()) {
                List<ZallenoLatLng> pts = r.getPoints();
                int pointIndex = 0;
                while (pointIndex < pts.size()) {
                    ZallenoLatLng point = pts.get(pointIndex);
                    // For example, latitude 39.9042 and longitude 116.4074 give the key
                    // "39904200:116407400".
                    String key = Math.round(point.getLatitude() * 1000000.0d) + ":" + Math.round(point.getLongitude() * 1000000.0d);
                    ((Set) roadsByPoint.computeIfAbsent(key, new app.navigation2.FunctionMapper(29))).add(Long.valueOf(r.getId()));
                    pointIndex++;
                }
                int i = 1;
                while (i < r.getPoints().size()) {
                    // Interruption is checked once per 256 segments here, in addition to the
                    // per-road check above.
                    if ((i & 255) == 0 && Thread.currentThread().isInterrupted()) {
                        throw new CancellationException();
                    }
                    intCount++;
                    if (intCount > 500000) {
                        throw new IllegalArgumentException("Too many matching segments");
                    }
                    ZallenoLatLng start = r.getPoints().get(i - 1);
                    ZallenoLatLng end = r.getPoints().get(i);
                    RoadDistanceInfo roadDistanceInfo = new RoadDistanceInfo(r, start, end);
                    int cellX1 = toGridCell(Math.min(start.getLongitude(), end.getLongitude()));
                    int cellX2 = toGridCell(Math.max(start.getLongitude(), end.getLongitude()));
                    int cellY1 = toGridCell(Math.min(start.getLatitude(), end.getLatitude()));
                    int cellY2 = toGridCell(Math.max(start.getLatitude(), end.getLatitude()));
                    // Segments spanning more than 100 grid cells are kept apart instead of per cell
                    if (((long) ((cellX2 - cellX1) + 1)) * ((long) ((cellY2 - cellY1) + 1)) > ((long) 100)) {
                        this.largeSegments.add(roadDistanceInfo);
                    } else {
                        int cellX = cellX1;
                        while (cellX <= cellX2) {
                            int cellY = cellY1;
                            while (cellY <= cellY2) {
                                ((List) this.cellSegments.computeIfAbsent(cellX + ":" + cellY, new KindFunction(0))).add(roadDistanceInfo);
                                cellY++;
                            }
                            cellX++;
                        }
                    }
                    i++;
                }
            }
        }
        // Only vertices shared by at least two roads link anything; each road at such a vertex
        // gets the whole set added to its entry.
        for (Set set : (Collection<Set>) roadsByPoint.values()) {
            if (set.size() > 1) {
                for (Long roadId : (Set<Long>) set) {
                    ((Set) this.connectedRoads.computeIfAbsent(roadId, new KindFunction(1))).addAll(set);
                }
            }
        }
    }

    /**
     * Flooring keeps cells consistent on both sides of zero: 0.0015 maps to 1 and -0.0005 maps to
     * -1.
     */
    public static int toGridCell(double d) {
        return (int) Math.floor(d * 1000.0d);
    }
}

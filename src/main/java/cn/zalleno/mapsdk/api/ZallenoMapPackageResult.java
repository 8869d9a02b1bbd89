/*
 * Holds the road, POI and building counts of a synced map package, with its generation time and
 * its attribution list.
 */
package cn.zalleno.mapsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The counts of a synced map package, its generation time and its attributions. */
public final class ZallenoMapPackageResult {
    private final int roadCount;
    private final int poiCount;
    private final int buildingCount;
    private final String generatedAt;
    private final List<String> attributions;

    public ZallenoMapPackageResult(int roadCount, int poiCount, int buildingCount, String generatedAt, List<String> attributions) {
        this.roadCount = roadCount;
        this.poiCount = poiCount;
        this.buildingCount = buildingCount;
        this.generatedAt = generatedAt;
        // A null list becomes an empty one. Otherwise the list is copied and wrapped as
        // unmodifiable, so later changes to the caller's list do not show, and adding through
        // getAttributions throws UnsupportedOperationException.
        this.attributions = attributions == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(attributions));
    }

    public List<String> getAttributions() { return attributions; }
}

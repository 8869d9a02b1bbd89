package app.map2;

import app.geo2.LatLng2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Cluster of screen points: their ids and their mean coordinate. */
public final class ClusterSummary {
  /** Ids of the points in the cluster. */
  public final List ids;

  /** Mean coordinate of the points, longitude averaged around the first point. */
  public final LatLng2 center;

  /**
   * Needs at least one point, since an empty list fails at get(0). Longitudes are unwrapped around
   * the first point, so 179 and -179 average to 180 instead of 0.
   */
  public ClusterSummary(List controls) {
    ArrayList merged = new ArrayList();
    double reference = ((ScreenPoint) controls.get(0)).coordinate.longitude;
    double longitude = 0;
    double latitude = 0;
    for (ScreenPoint control : (List<ScreenPoint>) controls) {
      merged.add(control.id);
      LatLng2 coord = control.coordinate;
      latitude += coord.latitude;
      longitude += (reference + Math.IEEEremainder(coord.longitude - reference, 360));
    }
    longitude = longitude / controls.size();
    // Wraps the mean back into [-180, 180), so the 180 from the example comes out as -180.
    longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
    this.ids = Collections.unmodifiableList(merged);
    this.center = new LatLng2(latitude / controls.size(), longitude);
  }
}

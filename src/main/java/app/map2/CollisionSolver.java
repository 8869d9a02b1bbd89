package app.map2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Road-label offsets based on collisions of different road segments.
 */
public abstract class CollisionSolver {
  /** Cosine of the largest angle at which two samples count as parallel. */
  public static final double COS_MAX_ANGLE = Math.cos(Math.toRadians(12.0));

  public static final int ZERO_INDEX = 0;

  /** Distance below which parallel samples of two lines collide. */
  private static final double COLLISION_DISTANCE_M = 40.0;

  /** Minimum overlap of two samples along the line. */
  private static final double MIN_OVERLAP_M = 6.0;

  /** Spatial cell side length in meters. */
  private static final int CELL_SIZE_M = 64;

  /** Spacing of samples along a segment. */
  private static final double SAMPLE_SPACING_M = 40.0;

  /** Maximum number of samples per segment. */
  private static final int MAX_SAMPLES_PER_LEG = 256;

  /** Distance to a shared point within which a collision is ignored. */
  private static final double LABEL_GLYPH_MATCH_DISTANCE_M = 60.0;

  /**
   * The high 32 bits hold cellX and the low 32 bits cellY. The mask stops a negative cellY from
   * sign-extending over cellX, so (1, -1) packs to 0x00000001FFFFFFFF. Line-index pairs use the
   * same packing.
   */
  public static long packKey(int cellX, int cellY) {
    return ((long) cellX << 32) | (cellY & 0xFFFFFFFFL);
  }

  /**
   * Computes for each line the smallest offset that keeps it clear of nearby
   * parallel samples of other lines; lines without such neighbours keep
   * positive infinity.
   *
   * <p>Coordinates are {@code double[]{ lon, lat }}; each element of the
   * input list is one polyline as {@code double[][]}.
   */
  public static double[] resolveOffsets(ArrayList polylines) {
    // One entry per input line, in input order.
    final double[] offsets = new double[polylines.size()];
    Arrays.fill(offsets, Double.POSITIVE_INFINITY);

    // The first point of the first non-empty line is the origin of a local equirectangular frame.
    // If every line is empty, the result is all infinity.
    double[] reference = null;
    for (Object item : polylines) {
      double[][] polyline = (double[][]) item;
      if (polyline.length > 0) {
        reference = polyline[0];
        break;
      }
    }
    if (reference == null) {
      return offsets;
    }
    // The cosine is floored at 0.1 so the east-west scale never collapses near the poles.
    // 78271.517 is the equator's circumference spread over 512 pixels at zoom 0.
    double cosLat = Math.max(0.1, Math.cos(Math.toRadians(reference[1])));
    double metersPerLon = cosLat * 111319.490793;
    double metersPerLat = 111319.490793;
    double metersPerPixelAtZ0 = cosLat * 78271.516964;

    // Step 1: record points shared by different lines, grouped by pair of lines.
    final HashMap<Long, Integer> collapsedLanding = new HashMap<>();
    final HashMap<Long, List<Integer>> graphEndpoints = new HashMap<>();
    final HashMap<Long, List<double[]>> lineGeoms = new HashMap<>();
    // Lines are visited in ascending order, so every recorded pair key has the lower index first.
    // This matches the min/max lookup later.
    for (int i = 0; i < polylines.size(); i++) {
      for (double[] p : (double[][]) polylines.get(i)) {
        // Points are matched at a resolution of 1e-7 degrees.
        int ux = (int) Math.round(p[0] * 1e7);
        int uy = (int) Math.round(p[1] * 1e7);
        long key = packKey(ux, uy);
        Integer firstSeen = collapsedLanding.putIfAbsent(key, i);
        // A point is only shared once a different line reaches it. Repeats within one line are
        // ignored.
        if (firstSeen == null || firstSeen == i) {
          continue;
        }
        List<Integer> related =
            graphEndpoints.computeIfAbsent(key, k -> new ArrayList<>());
        // Each line is added once per point, so a pair gets that point only once.
        if (!related.contains(i)) {
          double[] point =
              new double[] { (p[0] - reference[0]) * metersPerLon,
                  (p[1] - reference[1]) * metersPerLat };
          lineGeoms.computeIfAbsent(packKey(firstSeen, i), k -> new ArrayList<>())
              .add(point);
          for (int earlier : related) {
            lineGeoms.computeIfAbsent(packKey(earlier, i), k -> new ArrayList<>())
                .add(point);
          }
          related.add(i);
        }
      }
    }

    // Step 2: sample segments into a grid and compare with nearby samples of other lines.
    final HashMap<Long, List<PathSample>> grid = new HashMap<>();

    for (int li = 0; li < polylines.size(); li++) {
      double[][] poly = (double[][]) polylines.get(li);
      for (int s = 1; s < poly.length; s++) {
        double ax = (poly[s - 1][0] - reference[0]) * metersPerLon;
        double ay = (poly[s - 1][1] - reference[1]) * metersPerLat;
        double ddx = (poly[s][0] - poly[s - 1][0]) * metersPerLon;
        double ddy = (poly[s][1] - poly[s - 1][1]) * metersPerLat;
        double length = Math.hypot(ddx, ddy);
        // Segments under about 6 m cannot reach the 6 m overlap, and non-finite ones cannot be
        // placed.
        if (Double.isInfinite(length) || Double.isNaN(length)) {
          continue;
        }
        if (length < 5.99999999) {
          continue; // too short
        }

        // A 100 m segment gives 3 pieces of 33.3 m. Pieces stay at most 40 m unless a segment
        // exceeds 256 × 40 = 10,240 m.
        int pieces = Math.min(
            MAX_SAMPLES_PER_LEG,
            Math.max(
                1,
                (int) Math.ceil(length / SAMPLE_SPACING_M)));
        for (int p = 0; p < pieces; p++) {
          double t = p;
          double x0 = ax + ddx * t / pieces;
          double y0 = ay + t * ddy / pieces;
          double dx = ddx / pieces;
          double dy = ddy / pieces;

          double pathLength = Math.hypot(dx, dy);

          final PathSample participant = new PathSample();
          participant.by = li;
          participant.cx = x0;
          participant.cy = y0;
          participant.ux = dx;
          participant.uy = dy;
          participant.wd = pathLength;

          // Piece midpoint.
          double mx = x0 + dx * 0.5;
          double my = y0 + dy * 0.5;
          // Bucketed by midpoint. Midpoints of 40 m pieces that can collide are at most 80 m
          // apart, which the ±2 cell (128 m) search covers.
          int cx = (int) Math.floor(mx / CELL_SIZE_M);
          int cy = (int) Math.floor(my / CELL_SIZE_M);

          for (int cox = cx - 2; cox <= cx + 2; cox++) {
            for (int coy = cy - 2; coy <= cy + 2; coy++) {
              List<PathSample> bucket = grid.get(packKey(cox, coy));
              if (bucket == null) {
                continue;
              }

              // Only samples inserted earlier are in the grid, so each pair is tested once.
              for (PathSample other : bucket) {
                if (participant.by == other.by) {
                  continue;
                }

                // Midpoints farther apart than half both lengths plus the
                // collision distance cannot collide.
                double midpointGap = (participant.wd + other.wd) * 0.5 + COLLISION_DISTANCE_M;

                double midX = participant.ux * 0.5 + participant.cx;
                if (Math.abs(midX - other.cx - other.ux * 0.5) > midpointGap) {
                  continue;
                }

                double midY = participant.uy * 0.5 + participant.cy;
                if (Math.abs(midY - other.cy - other.uy * 0.5) > midpointGap) {
                  continue;
                }

                // Unit direction of this sample.
                double dirX = participant.ux / participant.wd;
                double dirY = participant.uy / participant.wd;
                // alongX + alongY is the other step's length times cos θ. Either direction counts
                // as parallel once |cos θ| reaches cos 12°.
                double alongX = dirX * other.ux;
                double alongY = dirY * other.uy;

                double minDist;
                if (!(Math.abs(alongY + alongX) < COS_MAX_ANGLE * other.wd)) {
                  // Project the other sample onto this one.
                  double wx = other.cx - participant.cx;
                  double wy = other.cy - participant.cy;
                  // The other sample's ends projected onto this direction. The overlap is clipped
                  // to [0, wd] and must span at least 6 m.
                  double startProj = wy * dirY + wx * dirX;
                  double endProj = alongX + startProj + alongY;
                  double overlapStart = Math.max(0.0, Math.min(startProj, endProj));
                  double overlapEnd = Math.min(participant.wd, Math.max(startProj, endProj));

                  if (!(overlapEnd - overlapStart < MIN_OVERLAP_M)) {
                    // Signed perpendicular offsets by cross product. The two startOffset terms
                    // cancel, so offsetChange is the offset change across the other sample. dWx
                    // and dWy interpolate it to the overlap's ends.
                    double startOffset = wx * dirY - wy * dirX;
                    double offsetChange = dirY * other.ux + startOffset - other.uy * dirX - startOffset;
                    double projLength = endProj - startProj;
                    double dWx = (overlapStart - startProj) * offsetChange / projLength + startOffset;
                    double dWy = (overlapEnd - startProj) * offsetChange / projLength + startOffset;

                    // Counts only when both ends lie on the same side and at least 0.3 m away. The
                    // nearer end gives the distance.
                    if (!(dWx * dWy <= 0.0)
                        && !(Math.min(Math.abs(dWx), Math.abs(dWy)) < 0.3)) {
                      minDist = Math.min(Math.abs(dWx), Math.abs(dWy));
                    } else {
                      // Crossing or coinciding samples do not count.
                      minDist = Double.POSITIVE_INFINITY;
                    }
                  } else {
                    minDist = Double.POSITIVE_INFINITY;
                  }
                } else {
                  minDist = Double.POSITIVE_INFINITY;
                }

                if (!(minDist < COLLISION_DISTANCE_M)) {
                  continue;
                }

                // Ignore collisions near points the two lines share.
                final List<double[]> found =
                    lineGeoms.get(
                        packKey(
                            Math.min(participant.by, other.by),
                            Math.max(participant.by, other.by)));

                if (isNearExisting(participant, found) || isNearExisting(other, found)) {
                  continue;
                }

                // Converts metres to zoom-0 pixels: 20 m at the equator gives 0.72 × 20 / 78271.5
                // ≈ 1.84e-4.
                double offset =
                    0.72 * minDist / metersPerPixelAtZ0;
                // Both lines keep the smallest offset from any of their collisions.
                offsets[participant.by] = Math.min(offsets[participant.by], offset);
                offsets[other.by] = Math.min(offsets[other.by], offset);
              }
            }
          }
          grid.computeIfAbsent(packKey(cx, cy), k -> new ArrayList<>())
              .add(participant);
        }
      }
    }
    return offsets;
  }

  /**
   * Whether the sample's midpoint lies near one of the given shared points.
   */
  public static boolean isNearExisting(PathSample s, List found) {
    if (found == null) {
      return false;
    }
    for (double[] p : (List<double[]>) found) {
      if (Math.hypot(
              s.cx + 0.5 * s.ux - p[0],
              s.cy + 0.5 * s.uy - p[1])
              < LABEL_GLYPH_MATCH_DISTANCE_M) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Gives the sort key used to order cache keys by how near each tile's center lies to a reference
 * point. The key is a squared distance in which only the horizontal offset is scaled.
 */
package app.map3;

import java.util.function.ToDoubleFunction;

public final class DistanceToCenter
implements ToDoubleFunction {
    public final double centerX;
    public final double scale;
    public final double centerY;

    public DistanceToCenter(double centerX, double scale, double centerY) {
        this.centerX = centerX;
        this.scale = scale;
        this.centerY = centerY;
    }

    /*
     * Squared distance from the tile's center to the reference point,
     * with the horizontal offset scaled.
     */
    @Override
    public final double applyAsDouble(Object object) {
        CacheKey cacheKey = (CacheKey) object;
        double[] bounds = cacheKey.tile.bounds;
        // The tile center is the midpoint of bounds[0]/bounds[2] and bounds[1]/bounds[3]. For
        // bounds {0,0,2,4}, a reference point (0,0) and a scale of 2, dx = (1-0)*2 = 2, dy = 2,
        // and the result is 8.
        double dx = ((bounds[0] + bounds[2]) * 0.5 - centerX) * scale;
        double dy = (bounds[1] + bounds[3]) * 0.5 - centerY;

        // The square root is left out because the squared distance keeps the same order.
        return dx * dx + dy * dy;
    }
}

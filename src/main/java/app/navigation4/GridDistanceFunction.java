/*
 * Maps a grid cell to its squared distance from a fixed point, using the same 0.01-unit grid as
 * GridCell.
 */
package app.navigation4;

import java.util.function.ToDoubleFunction;

// Squared distance from a grid cell's centre to the given point.
public final class GridDistanceFunction implements ToDoubleFunction {
    public final double centerX;
    public final double centerY;

    public GridDistanceFunction(double centerX, double centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public final double applyAsDouble(Object o) {
        GridCell cell = (GridCell) o;
        // A cell's centre is half a step inside it, so column 3 gives 0.035.
        double cx = cell.column * 0.01 + 0.005;
        double cy = cell.row * 0.01 + 0.005;
        double dx = cx - centerX;
        double dxPow = Math.pow(dx, 2.0);
        double dy = cy - centerY;
        // No square root is taken; results keep the same order as true distances, so they can
        // still be used to sort cells by closeness.
        return dxPow + Math.pow(dy, 2.0);
    }
}

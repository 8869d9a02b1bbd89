/*
 * Names one cell of a grid with 0.01-unit steps by column and row, and gives its bounds and a
 * string key.
 */
package app.navigation4;

public final class GridCell {
    public final int column;
    public final int row;

    public GridCell(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public final double[] bounds() {
        double west = (double) column * 0.01;
        double south = (double) row * 0.01;
        double east = (double) (column + 1) * 0.01;
        double north = (double) (row + 1) * 0.01;
        // Ordered west, south, east, north. For example, column 12, row -3 gives about 0.12,
        // -0.03, 0.13, -0.02.
        return new double[]{west, south, east, north};
    }

    public final String key() {
        // For example, column 12, row -3 gives "12_-3".
        return column + "_" + row;
    }
}

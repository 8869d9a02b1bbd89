/*
 * Describes one map tile by zoom, column and row, with its text key, bounds in degrees and squared
 * distance from a centre in tile units.
 */
package app.map3;

import app.geo.MapHelper;

public final class Tile {
    public final int zoom;
    public final int column;
    public final int row;
    public final String tileKey;
    public final double[] bounds;
    public final String boundsKey;
    public final double centerDistanceSq;

    public Tile(int zoom, int column, int row, double centerXTile, double centerYTile) {
        this.zoom = zoom;
        this.column = column;
        this.row = row;
        double n = Math.pow(2.0, zoom);
        this.tileKey = zoom + "/" + column + "/" + row;
        // Bounds are [west, latitude at row+1, east, latitude at row]; e.g. zoom 1 column 1 gives
        // longitudes 0 to 180.
        this.bounds = new double[]{(double)column / n * 360.0 - 180.0, MapHelper.tileYToLatitude(row + 1, n), (double)(column + 1) / n * 360.0 - 180.0, MapHelper.tileYToLatitude((double)row, n)};
        this.boundsKey = this.bounds[0] + "," + this.bounds[1] + "," + this.bounds[2] + "," + this.bounds[3];
        // Measured from the tile centre, e.g. column 2, row 3 against centre (2.5, 3.5) gives 0.
        this.centerDistanceSq = Math.pow((double)column + 0.5 - centerXTile, 2.0) + Math.pow((double)row + 0.5 - centerYTile, 2.0);
    }
}

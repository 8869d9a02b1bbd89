/*
 * Turns a viewport in fractional tile coordinates into an inclusive, clamped column and row range
 * for one zoom, compares ranges and lists their tiles.
 */
package app.map3;

import cn.zalleno.mapsdk.internal.DoubleExtractor;

import java.util.Comparator;

import java.util.ArrayList;

public final class TileRange {
    public final int zoom;
    public final int minX;
    public final int minY;
    public final int maxX;
    public final int maxY;
    public final double centerX;
    public final double centerY;

    public TileRange(int zoom, double maxTile, double left, double top, double right, double bottom) {
        this.zoom = zoom;
        // Edges are floored and clamped to 0..maxTile-1, e.g. left -0.3 and right 3.7 with maxTile
        // 4 give columns 0 to 3.
        this.minX = Math.max(0, (int)Math.floor(left));
        this.minY = Math.max(0, (int)Math.floor(top));
        this.maxX = Math.min((int)maxTile - 1, (int)Math.floor(right));
        this.maxY = Math.min((int)maxTile - 1, (int)Math.floor(bottom));
        // The centre keeps the unclamped values, so it can lie outside the range.
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
    }

    public final boolean sameRange(TileRange other) {
        // Centres are not compared, so a pan that stays on the same tiles counts as the same
        // range.
        return other != null && this.zoom == other.zoom && this.minX == other.minX && this.minY == other.minY && this.maxX == other.maxX && this.maxY == other.maxY;
    }

    public final ArrayList<Tile> tiles() {
        ArrayList<Tile> tiles = new ArrayList<>();

        // If a clamped minimum exceeds its maximum the loops do not run and the list is empty.
        for(int column = this.minX; column <= this.maxX; ++column) {
            for(int row = this.minY; row <= this.maxY; ++row) {
                Tile tile = new Tile(this.zoom, column, row, this.centerX, this.centerY);
                tiles.add(tile);
            }
        }

        tiles.sort(Comparator.comparingDouble(new DoubleExtractor(11)));
        return tiles;
    }
}

/*
 * Pairs a tile, style and zoom with a derived string key and a flag from AreaCache.intersects for
 * the tile's bounds and a given area.
 */
package app.map3;

public final class CacheKey {
    public final Tile tile;
    public final String style;
    public final int zoom;
    public final String key;
    public boolean intersectsRoute;

    public CacheKey(Tile tile, String style, int zoom, double[] area) {
        this.tile = tile;
        this.style = style;
        this.zoom = zoom;
        // Example: zoom 15, style "details" and tile key "15/3/4" give "15:details:15/3/4:style2";
        // any other style gets no suffix.
        this.key = zoom + ":" + style + ":" + tile.tileKey + (style.equals("details") ? ":style2" : "");
        this.intersectsRoute = AreaCache.intersects(tile.bounds, area);
    }
}

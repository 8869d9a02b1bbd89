/*
 * Supplies tile data for x, y and zoom. EMPTY, which holds a null byte array, is the shared
 * no-tile result.
 */
package app.geo2;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

public interface TileProvider {
    LocalRecordStore EMPTY = new LocalRecordStore((byte[]) null);

    LocalRecordStore getTile(int x, int y, int zoom);
}

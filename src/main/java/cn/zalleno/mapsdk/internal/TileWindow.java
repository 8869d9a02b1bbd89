/*
 * Tracks a rectangular range of tile columns and rows and turns it into map bounds. An empty
 * window starts with minX and minY at 131072, above any valid index, and maxX and maxY at 0, so
 * the first expand sets the range exactly.
 */
package cn.zalleno.mapsdk.internal;

import org.maplibre.android.geometry.LatLngBounds;

public final class TileWindow {
   public int minX = 131072;
   public int minY = 131072;
   public int maxX;
   public int maxY;

   // tile keys pack x * 131072 + y
   public final LatLngBounds toBounds() {
      // For example, tile (3, 5) gives key 393221. Each corner tile is padded with expandBounds at
      // 0.15 before the union.
      LatLngBounds bounds = BuildingOverlay.expandBounds(BuildingOverlay.tileBounds(this.minX * 131072L + this.minY), 0.15D);
      int minX = this.minX;
      int maxX = this.maxX;
      if(minX == maxX && this.minY == this.maxY) {
         return bounds;
      }

      return bounds.union(BuildingOverlay.expandBounds(BuildingOverlay.tileBounds(maxX * 131072L + this.maxY), 0.15D));
   }

   public final void expand(int x, int y) {
      this.minX = Math.min(this.minX, x);
      this.maxX = Math.max(this.maxX, x);
      this.minY = Math.min(this.minY, y);
      this.maxY = Math.max(this.maxY, y);
   }

   public final LatLngBounds grow() {
      // A window that was never expanded has minX 131072 above maxX 0, so it yields null.
      if(this.minX > this.maxX) {
         return null;
      } else {
         // Widens the window by one tile on each side, clamped to the range 0 to 131071, then
         // rebuilds the bounds.
         this.minX = Math.max(0, this.minX - 1);
         this.maxX = Math.min(131071, this.maxX + 1);
         this.minY = Math.max(0, this.minY - 1);
         this.maxY = Math.min(131071, this.maxY + 1);
         return this.toBounds();
      }
   }
}

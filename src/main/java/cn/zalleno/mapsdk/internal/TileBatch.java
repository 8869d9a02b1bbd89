/*
 * Groups items for one tile, whose bounds come from the tile key, along with a mutable refCount.
 * Equality and hash depend only on the items list, so two batches for different tiles with equal
 * items are equal, and the hash changes whenever items is modified.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;

import org.maplibre.android.geometry.LatLngBounds;

public final class TileBatch {
   public final ArrayList items = new ArrayList();
   public final LatLngBounds bounds;
   public int refCount;

   public TileBatch(long key) {
      this.bounds = BuildingOverlay.tileBounds(key);
   }

   @Override
   public final boolean equals(Object object) {
      return object instanceof TileBatch && this.items.equals(((TileBatch)object).items);
   }

   @Override
   public final int hashCode() {
      return this.items.hashCode();
   }
}

/*
 * Holds one `store` object and an int `weight` whose types and meaning depend on the constructor
 * used: an ArrayList, an access-ordered map, dialog parameters with a theme id, a cached-viewport
 * list with a running priority total, a keyword, a point or a result array. Instance methods cast
 * `store` to the type they expect, so each works only on instances built by the matching
 * constructor; for example, `createDialog` needs the `Context` constructor, and `getCached` needs
 * a list of `LoadedViewport`. The static helpers do Web Mercator tile arithmetic and merge JSON
 * tile responses. The tile arithmetic converts between latitude and tile Y, covers or aligns a
 * bounding box with tiles, splits a viewport, walks a tile quadtree and ranks neighbour tiles.
 */
package app.geo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import app.actionbar.DialogController;
import app.actionbar.DialogParams;
import app.actionbar.ItemAdapter;
import app.actionbar.ItemClickListener;
import app.actionbar.ThemedDialog;
import app.compat2.CompatUtil;
import app.examples.menu.DispatchConsumer;
import app.map3.LoadedViewport;
import app.map3.RoadFilter;
import app.map3.Tile;
import app.map3.TileRange;
import app.geo2.LatLng2;

import cn.zalleno.mapsdk.internal.DoubleExtractor;
import cn.zalleno.mapsdk.internal.KindFunction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tiles.TileResult;

public final class MapHelper {

   /**
    * Runtime type is fixed by the constructor; casting it in a method meant for another
    * constructor throws ClassCastException.
    */
   public final Object store;
   /**
    * Theme id for dialog instances, summed `priority` for viewport caches (`getCached` subtracts
    * from it), a list position for `hasMore`, otherwise a fixed 1000 or 10.
    */
   public int weight;

   /**
    * Kind 4 gives an ArrayList; every other kind gives a LinkedHashMap whose iteration order runs
    * from least to most recently accessed. `weight` stays 0.
    */
   public MapHelper(int kind) {
      switch (kind) {
         case 4:
            store = new ArrayList<>();
            return;
         default:
            // access-ordered map
            store = new LinkedHashMap<>(16, 0.75F, true);
            return;
      }
   }

   /**
    * Returns `network` itself unless `cache` is non-null and both `datasetVersion` strings match;
    * `optString` yields an empty string when the key is missing, so two objects without versions
    * also match. For "pois" and "buildings", cached features whose id is absent from the fresh
    * layer and which lie in `viewport` ([minLon, minLat, maxLon, maxLat]) are kept, and then the
    * fresh features are appended after them. `network` is never modified.
    */
   public static JSONObject mergeTileData(JSONObject cache, JSONObject network, double[] viewport) throws JSONException {
      JSONObject result = network;
      if (cache != null) {
         if (cache.optString("datasetVersion").equals(network.optString("datasetVersion"))) {
            String[] layers = new String[]{"pois", "buildings"};

            for(int layerIndex = 0; layerIndex < 2; ++layerIndex) {
               String layer = layers[layerIndex];
               JSONArray cached = cache.optJSONArray(layer);
               JSONArray fresh = network.optJSONArray(layer);
               // The reference check skips a layer whose cached and fresh arrays are the same
               // instance, which would otherwise duplicate every feature.
               if (cached != null && cached.length() != 0 && cached != fresh) {
                  HashSet freshIds = new HashSet();
                  if (fresh != null) {
                     for(int i = 0; i < fresh.length(); ++i) {
                        // Ids are compared as strings, so a numeric 7 and the text "7" count as
                        // the same feature.
                        freshIds.add(fresh.getJSONObject(i).get("id").toString());
                     }
                  }

                  // The cap counts only the cached survivors; the fresh features appended later
                  // are not limited.
                  int limit = layer.equals("pois") ? 500 : 2000;
                  JSONArray merged = new JSONArray();

                  // keep cached features that are not in the fresh data and lie within the viewport
                  for(int i = 0; i < cached.length() && merged.length() < limit; ++i) {
                     JSONObject feature = cached.getJSONObject(i);
                     if (!freshIds.contains(feature.get("id").toString())) {
                        if (feature.has("latitude")) {
                           // Written as negated comparisons, so a NaN from `optDouble` (a missing
                           // longitude, for example) fails the test and the feature is dropped.
                           // The bounds are inclusive.
                           if (!(feature.optDouble("longitude") >= viewport[0]) || !(feature.optDouble("longitude") <= viewport[2]) || !(feature.optDouble("latitude") >= viewport[1]) || !(feature.optDouble("latitude") <= viewport[3])) {
                              continue;
                           }
                        } else {
                           JSONArray points = feature.optJSONArray("points");
                           if (points == null || points.length() == 0) {
                              continue;
                           }

                           // The starting extremes are inverted so that the first point replaces
                           // all four.
                           double minLon = 180.0D;
                           double maxLon = -180.0D;
                           double minLat = 90.0D;
                           double maxLat = -90.0D;

                           for(int p = 0; p < points.length(); ++p) {
                              JSONObject point = points.getJSONObject(p);
                              minLon = Math.min(minLon, point.getDouble("longitude"));
                              maxLon = Math.max(maxLon, point.getDouble("longitude"));
                              minLat = Math.min(minLat, point.getDouble("latitude"));
                              maxLat = Math.max(maxLat, point.getDouble("latitude"));
                           }

                           // Boxes intersect when each one's minimum is at or below the other's
                           // maximum. For example, points spanning lon 10..12 against a viewport
                           // of 11..20 overlap, so the feature is kept.
                           if (!(minLon <= viewport[2]) || !(maxLon >= viewport[0]) || !(minLat <= viewport[3]) || !(maxLat >= viewport[1])) {
                              continue;
                           }
                        }

                        merged.put(feature);
                     }
                  }

                  // If no cached feature survived, the layer stays exactly as the network sent it.
                  if (merged.length() != 0) {
                     if (fresh != null) {
                        for(int i = 0; i < fresh.length(); ++i) {
                           merged.put(fresh.get(i));
                        }
                     }

                     // copy the network object once before the first change
                     if (result == network) {
                        result = new JSONObject();

                        String key;
                        // Shallow copy: the values, including arrays, are shared with `network`,
                        // and only this layer key is then replaced.
                        for(Iterator keys = network.keys(); keys.hasNext(); result.put(key, network.get(key))) {
                           key = (String)keys.next();
                        }
                     }

                     result.put(layer, merged);
                  }
               }
            }

            return result;
         } else {
            return network;
         }
      } else {
         return network;
      }
   }
   
   /**
    * Walks the tile quadtree and gives each leaf to `consumer`. A tile at or deeper than the range
    * zoom is kept only if its ancestor at the range zoom lies inside the range. A shallower tile
    * is clipped to the range at the range zoom and dropped if nothing remains. Surviving tiles are
    * split when `filter.test` returns true and consumed otherwise. Below the range zoom, a tile's
    * ancestor stays inside the range, so recursion ends only when `filter` returns false.
    */
   public static void forEachTile(Tile tile, TileRange range, RoadFilter filter, DispatchConsumer consumer) {
	  int zoomDelta = range.zoom - tile.zoom;
	  int maxY = range.maxY;
	  int minY = range.minY;
	  int maxX = range.maxX;
	  int minX = range.minX;
	  int tileY = tile.row;
	  int tileX = tile.column;
	  int shift;
	  int fromX;
	  int toX;
	  int fromY;
	  int toY;
	  if (zoomDelta <= 0) {
	     shift = -zoomDelta;
	     fromX = tileX >> shift;
	     fromY = tileY >> shift;
	     if (fromX < minX || fromX > maxX || fromY < minY || fromY > maxY) {
	        return;
	     }
	  } else {
	     fromX = Math.max(minX, tileX << zoomDelta);
	     // Parsed as `((tileX + 1) << zoomDelta) - 1`, because `+` binds tighter than `<<`. For
	     // tileX 1 and zoomDelta 2, the covered columns are 4..7.
	     toX = Math.min(maxX, (tileX + 1 << zoomDelta) - 1);
	     fromY = Math.max(minY, tileY << zoomDelta);
	     toY = Math.min(maxY, (tileY + 1 << zoomDelta) - 1);
	     if (fromX <= toX && fromY <= toY) {
	        // Shifting range-zoom coordinates right by zoomDelta − 1 gives their position at zoom
	        // `tile.zoom + 1`. For example, with zoomDelta 2, columns 4..5 map to 2..2, so one
	        // child column.
	        int childShift = zoomDelta - 1;
	        int childFromX = fromX >> childShift;
	        int childToX = toX >> childShift;
	        int childFromY = fromY >> childShift;
	        int childToY = toY >> childShift;
	        // the covered part lies in a single child tile: descend into it directly
	        if (childFromX == childToX && childFromY == childToY) {
	           // Factor 2^(1 − zoomDelta) applied to the range centre, for example 0.5 when
	           // zoomDelta is 2; the recursion skips building the other three siblings.
	           double scale = Math.scalb(1.0D, 1 - zoomDelta);
	           forEachTile(new Tile(tile.zoom + 1, childFromX, childFromY, range.centerX * scale, range.centerY * scale), range, filter, consumer);
	           return;
	        }
	     } else {
	        return;
	     }
	  }

	  if (filter.test(tile)) {
	     Iterator children = subdivide(tile).iterator();

	     while(children.hasNext()) {
	        Tile child = (Tile)children.next();
	        forEachTile(child, range, filter, consumer);
	     }
	  } else {
	     consumer.accept(tile);
	  }
	}

	/**
	 * Returns the four children at the next zoom in (dx, dy) order (0,0), (0,1), (1,0), (1,1).
	 * Each child gets the parent's centre expressed at the child zoom. For example, column 3 and
	 * row 5 give child columns 6..7 and rows 10..11, with centre arguments 7 and 11.
	 */
	public static ArrayList subdivide(Tile tile) {
	        ArrayList children = new ArrayList();

	        for(int dx = 0; dx < 2; ++dx) {
	            for(int dy = 0; dy < 2; ++dy) {
	                children.add(new Tile(tile.zoom + 1, tile.column * 2 + dx, tile.row * 2 + dy, tile.column * 2 + 1, tile.row * 2 + 1));
	            }
	        }

	        return children;
	    }

   /**
    * Needs an instance from the `Context` constructor: `store` must be `DialogParams`, and
    * `weight` is the theme id it resolved. A custom title view replaces both the title and the
    * icon. A list is built only when params carry an adapter.
    */
   public ThemedDialog createDialog() {
      DialogParams params = (DialogParams) store;
      Context context = params.context;

      int theme = weight;
      ThemedDialog dialog = new ThemedDialog((ContextThemeWrapper) context, theme);

      DialogController controller = dialog.controller;
      View customView = params.customTitleView;

      if (customView != null) {
         controller.customTitleView = customView;
      } else {
         CharSequence title = params.title;
         if (title != null) {
            controller.title = title;
            TextView titleView = controller.titleView;
            if (titleView != null) {
               titleView.setText(title);
            }
         }

         Drawable icon = params.icon;
         if (icon != null) {
            controller.icon = icon;
            // The resource id is cleared so that only the drawable stored here describes the icon.
            controller.iconId = 0;
            ImageView iconView = controller.iconView;
            if (iconView != null) {
               // 0 is `View.VISIBLE`; the view is shown only if the controller has already created
               // it.
               iconView.setVisibility(0);
               controller.iconView.setImageDrawable(icon);
            }
         }
      }

      if (params.adapter != null) {
    	 int listLayout = controller.listLayout;
         AlertController.RecycleListView listView =
                 (AlertController.RecycleListView) params.inflater.inflate(listLayout, null);
         int itemLayout = params.isSingleChoice ? controller.singleChoiceItemLayout : controller.listItemLayout;

         ListAdapter adapter = params.adapter;
         if (adapter == null) {
        	Context context2 = params.context;
            adapter = new ItemAdapter(context2, itemLayout, android.R.id.text1, null);
         }

         controller.adapter = adapter;
         controller.checkedItem = params.checkedItem;

         if (params.onClickListener != null) {
        	ItemClickListener itemClickListener = new ItemClickListener(params, controller);
            listView.setOnItemClickListener(itemClickListener);
         }

         if (params.isSingleChoice) {
            // 1 is `ListView.CHOICE_MODE_SINGLE`.
            listView.setChoiceMode(1);
         }

         controller.listView = listView;
      }

      // The dialog is always cancelable, including by an outside touch; the cancel and dismiss
      // listeners are cleared on every build.
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(null);
      dialog.setOnDismissListener(null);

      DialogInterface.OnKeyListener keyListener = params.onKeyListener;
      if (keyListener != null) {
         dialog.setOnKeyListener(keyListener);
      }

      return dialog;
   }
   
   public MapHelper(Context context) {
      // Resolves the default dialog theme (request 0), and then wraps the context in that same
      // theme so the params inflate views with it.
      this.weight = ThemedDialog.resolveDialogTheme(context, 0);
      this.store = new DialogParams(
        new ContextThemeWrapper(context, ThemedDialog.resolveDialogTheme(context, this.weight)));	
   }

   /**
    * Response keys other than the three layers are copied, with later responses overwriting
    * earlier ones. POIs and buildings are deduplicated by string id; a later duplicate replaces
    * the stored object but keeps its first position, because re-putting a LinkedHashMap key keeps
    * its insertion order. For example, {pois:[1,2]} then {pois:[2,3], truncated:true} yields pois
    * 1, 2 (from the second response), 3 and truncated true.
    */
   public static JSONObject mergeResponses(Collection responses) throws JSONException {
	      JSONObject merged = new JSONObject();
	      LinkedHashMap pois = new LinkedHashMap();
	      LinkedHashMap byId = new LinkedHashMap();
	      boolean truncated = false;
	      Iterator responseIterator = responses.iterator();

	      while(responseIterator.hasNext()) {
	         JSONObject root = (JSONObject)responseIterator.next();
	         Iterator keys = root.keys();

	         while(keys.hasNext()) {
	            String key = (String)keys.next();
	            if (!key.equals("roads") && !key.equals("pois") && !key.equals("buildings")) {
	               merged.put(key, root.get(key));
	            }
	         }

	         JSONArray poiArray = root.optJSONArray("pois");
	         if (poiArray != null) {
	            for(int i = 0; i < poiArray.length(); ++i) {
	               JSONObject poi = poiArray.getJSONObject(i);
	               pois.put(poi.get("id").toString(), poi);
	            }
	         }
	         
	         JSONArray buildingsArray = root.optJSONArray("buildings");
	         if (buildingsArray != null) {
	            for(int i = 0; i < buildingsArray.length(); ++i) {
	               JSONObject building = buildingsArray.getJSONObject(i);
	               byId.put(building.get("id").toString(), building);
	            }
	         }
	         
	         truncated |= root.optBoolean("truncated");
	      }

	      // "roads" is always emitted empty, whatever the inputs held.
	      merged.put("roads", new JSONArray());
	      merged.put("pois", new JSONArray(pois.values()));
	      merged.put("buildings", new JSONArray(byId.values()));
	      merged.put("truncated", truncated);
	      return merged;
	   }
   
   /**
    * Treats `weight` as a read position in the list `store`; true while that position is below the
    * size.
    */
   public boolean hasMore() {
      return this.weight < ((List) this.store).size();
   }

     
   /**
    * Up to {@code count} same-zoom tiles adjacent to the visible tiles and not among them,
    * in ranked order. Empty when there are no visible tiles, {@code count} is not positive,
    * or the visible tiles have mixed zoom levels.
    */
   public static List pickNeighborTiles(final ArrayList visible, final int count) {
      if (visible.isEmpty() || count <= 0) {
         return Collections.emptyList();
      }
      final int zoom = ((Tile) visible.get(0)).zoom;
      double centerX = 0;
      double centerY = 0;
      final Set<String> visibleKeys = new HashSet<>();
      for (Tile tile : (ArrayList<Tile>) visible) {
         if (tile.zoom != zoom) {
            return Collections.emptyList();
         }
         // Sums tile centres in tile units; dividing later gives the mean centre of the visible
         // set.
         centerX += tile.column + 0.5D;
         centerY += tile.row + 0.5D;
         visibleKeys.add(tile.tileKey);
      }
      centerX /= visible.size();
      centerY /= visible.size();
      // Tiles per axis at this zoom; neighbours outside 0..span−1 are skipped, with no wrap across
      // the antimeridian.
      final int span = 1 << zoom;
      // Keying by `tileKey` collapses neighbours shared by several visible tiles into one
      // candidate.
      final Map<String, Tile> rembg = new HashMap<>();
      for (Tile visibleTile : (ArrayList<Tile>) visible) {
         for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
               final int col = visibleTile.column + dx;
               final int row = visibleTile.row + dy;
               if (col < 0 || row < 0 || col >= span || row >= span) {
                  continue;
               }
               final Tile candidate = new Tile(zoom, col, row, centerX, centerY);
               if (!visibleKeys.contains(candidate.tileKey)) {
                  rembg.put(candidate.tileKey, candidate);
               }
            }
         }
      }
      final ArrayList<Tile> ranked = new ArrayList<>(rembg.values());
      ranked.sort(Comparator.comparingDouble(new DoubleExtractor(10))
         .thenComparing(new KindFunction(10)));
      // A copy, so the result does not depend on `ranked` through a sublist view.
      return new ArrayList<>(ranked.subList(0, Math.min(count, ranked.size())));
   }
   
   /**
    * Breadth-first split of the range's tiles until each tile's bounds span at most `maxSpan` on
    * both axes (2.0 below zoom 14, otherwise 0.08). Children go to the back of the queue, so
    * results come out coarse tiles first.
    */
   public static ArrayList<Tile> splitViewport(final TileRange range, final int zoom) {
      final ArrayDeque<Tile> queue = new ArrayDeque<Tile>(range.tiles());
      final ArrayList<Tile> result = new ArrayList<Tile>();
      final double maxSpan = (zoom < 14) ? 2.0D : 0.08D;
      while (!queue.isEmpty()) {
         final Tile tile = queue.removeFirst();
         final double width = tile.bounds[2] - tile.bounds[0];
         final double height = tile.bounds[3] - tile.bounds[1];
         if (width <= maxSpan && height <= maxSpan) {
            result.add(tile);
         } else {
            // A tile still too large at zoom 22 is not split further; the call fails instead.
            if (tile.zoom >= 22) {
               throw new IllegalArgumentException("Viewport cannot be split at this zoom");
            }
            queue.addAll((Collection<? extends Tile>)subdivide(tile));
         }
         // Counts accepted tiles plus queued tiles after every step, so the limit of 1024 trips
         // before the queue grows without bound.
         if (result.size() + queue.size() > 1024) {
            throw new IllegalArgumentException("Viewport is too large for the current zoom");
         }
      }
      return result;
   }
   
   /**
    * Inverse of `latitudeToTileY`: `a` is the tile Y and `b` is the number of tiles per axis. For
    * example, Y = b/2 gives 0°, and Y = 0 gives about 85.05°.
    */
   public static double tileYToLatitude(final double a, final double b) {
      return Math.toDegrees(Math.atan(Math.sinh(3.141592653589793 * (1.0 - a * 2.0 / b))));
   }

   
   /**
    * Widens the box [minLon, minLat, maxLon, maxLat] outward to tile edges at `zoom`. Tile Y grows
    * southward, so min latitude uses ceil and max latitude uses floor. For example, at zoom 1,
    * longitudes −10..10 give columns 0.94 → 0 and 1.06 → 2, so −180..180.
    */
   public static double[] alignToTiles(final double[] a, final int zoom) {
      final double scale = 1 << zoom;
      final double minCol = Math.floor((a[0] + 180.0) / 360.0 * scale);
      final double maxCol = Math.ceil((a[2] + 180.0) / 360.0 * scale);
      return new double[]{minCol / scale * 360.0 - 180.0,
                          tileYToLatitude(Math.ceil(latitudeToTileY(a[1], scale)), scale),
                          maxCol / scale * 360.0 - 180.0,
                          tileYToLatitude(Math.floor(latitudeToTileY(a[3], scale)), scale)};
   }

   /**
    * Turns the box into fractional tile coordinates; min latitude gives maxY because Y grows
    * southward. While the integer tiles covered (inclusive floors) exceed `max`, zoom drops by one
    * and every coordinate halves; zoom 0 is returned regardless. For example, x 4.2..6.8 (3
    * columns) becomes 2.1..3.4 (2 columns).
    */
   public static TileRange computeTileCover(final double[] a, int zoom, final int max) {
	  double scale = Math.pow(2.0, zoom);
	  double minX = (a[0] + 180.0) / 360.0 * scale;
	  double maxX = (a[2] + 180.0) / 360.0 * scale;
	  double maxY = latitudeToTileY(a[1], scale);
	  double minY = latitudeToTileY(a[3], scale);
      // zoom out until the cover has at most max tiles
      while (true) {
         final double width = Math.floor(maxX) - Math.floor(minX) + 1.0;
         final double height = Math.floor(maxY) - Math.floor(minY) + 1.0;
         if (!(height * width > max)) return new TileRange(zoom, scale, minX, minY, maxX, maxY);
         if (zoom <= 0) return new TileRange(zoom, scale, minX, minY, maxX, maxY);
         --zoom;
         scale /= 2;
         minX /= 2;
         maxX /= 2;
         maxY /= 2;
         minY /= 2;
      }
   }
   
   public static double latitudeToTileY(double a, final double b) {
	   // Clamped to ±85° because the Mercator Y is infinite at the poles.
	   a = Math.max(-85.0, Math.min(85.0, a));
	   a = Math.toRadians(a);
	   final double tan = Math.tan(a);
	   final double log = Math.log(1.0 / Math.cos(a) + tan);
	   // y = (1 − ln(tan φ + sec φ)/π) / 2 · b; latitude 0 gives b/2.
	   return (1.0 - log / 3.141592653589793) / 2.0 * b;
	}

      /**
       * `store` must be a list of `LoadedViewport`, and `timeout` is compared as the current time
       * in ms. The scan runs from the end, so later entries win. A match needs the same key, zoom
       * equal to `b`, bounds containing `c`, and a cached area at most four times the requested
       * area. Stale entries are removed and their priority taken off `weight`, but only up to the
       * first match.
       */
      public JSONObject getCached(String key, int b, double[] c, long timeout) {
       Object obj = this.store;
       ArrayList list = (ArrayList)obj;
         int i = list.size() - 1;
         for (;i >= 0;--i){
            LoadedViewport lv = (LoadedViewport) list.get(i);
            // drop entries older than two minutes
            if(timeout - lv.timestamp > 120000){
               // Iterating backward means removing index i does not shift any entries still to
               // visit.
               list.remove(i);
               weight -= lv.priority;
            } else{ 
               if(lv.key.equals(key) && lv.zoom == b){
                  if(CompatUtil.boundsContain(lv.bounds,c)){
                     // For example, a cached area of 10 against a request of 2 exceeds 8, so the
                     // entry is skipped.
                     if(!(CompatUtil.area(lv.bounds) <= CompatUtil.area(c) * 4)){
                        continue;
                     }
                     JSONObject f = lv.json;
                     return f;
                  }
               }
            }
         }
       return null;
    }

   public MapHelper(final LatLng2 $xoOnce) {
       this.store = $xoOnce;
       // `weight` is fixed at 1000 for point-backed instances.
       this.weight = 1000;
}
   public MapHelper(ArrayList var1) {
	      // `weight` stays 0, so `hasMore` is true while the list is non-empty.
	      this.store = var1;
	}
   
   public MapHelper(int var1, TileResult[] var2) {
      this.weight = var1;
      this.store = var2;
   }

   public MapHelper(final String s) {
      this.weight = 10;
      // Length is checked before trimming, so input longer than 200 characters is rejected even if
      // it would be shorter once trimmed.
      if (s.trim().isEmpty() || s.length() > 200) {
          throw new IllegalArgumentException("Keyword length 1\u2013200 required");
      }
      this.store = s.trim();
   }

}

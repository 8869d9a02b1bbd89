/*
 * Holds a key, a label and an insertion-ordered property map in final fields; the map is stored
 * exactly as passed.
 */
package cn.zalleno.mapsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlaceInfo {
   public final String key;
   public final String label;
   public final Map properties;

   public PlaceInfo(String key, String label, LinkedHashMap properties) {
      this.key = key;
      this.label = label;
      this.properties = properties;
   }
}

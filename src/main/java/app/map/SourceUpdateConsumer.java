/*
 * One Consumer class with two behaviours, chosen by kind. Kind 0 pushes a GeoJSON string into the
 * style's zalleno-data source and refreshes the controller. Any other kind turns a label feature
 * into a BitmapEntry stored under its key. What owner, target and extra hold depends on the kind,
 * and the casts assume the matching objects were passed in.
 */
package app.map;

import cn.zalleno.mapsdk.internal.BitmapEntry;
import cn.zalleno.mapsdk.internal.LabelPlacement;


import java.util.Map;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

public final class SourceUpdateConsumer implements Consumer {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object extra;

    public SourceUpdateConsumer(Object owner, Object target, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                String geoJson = (String) value;
                MapController owner = (MapController) this.owner;
                // styleId holds the last string set on the source, so an unchanged string skips a
                // redundant setGeoJson. The refresh flag, the filter update and the callback still
                // run every time.
                if (!geoJson.equals(owner.styleId)) {
                    ((GeoJsonSource) ((Style) this.target).getSource("zalleno-data")).setGeoJson(geoJson);
                    owner.styleId = geoJson;
                }
                owner.pendingRefresh = true;
                owner.updateFilters();
                ((Runnable) this.extra).run();
                return;
            default:
                Feature feature = (Feature) value;
                String stringProperty = feature.getStringProperty("key");
                // When drawName is true, the icon name is read from the property named by owner;
                // otherwise it is read from icon.
                String iconName = feature.getStringProperty(feature.getBooleanProperty("drawName").booleanValue() ? (String) this.owner : "icon");
                // The anchor comes from the placement stored in extra under the same key, so extra
                // needs an entry for every feature key.
                BitmapEntry entry = new BitmapEntry(iconName, feature.toJson(), ((LabelPlacement) ((Map) this.extra).get(stringProperty)).anchor);
                ((Map) this.target).put(stringProperty, entry);
                return;
        }
    }

    public final Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

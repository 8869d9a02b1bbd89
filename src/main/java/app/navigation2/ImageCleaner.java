/*
 * Removes a feature's light and dark name images from a map style and drops that feature's entry
 * from the shared cache. Kind 0 uses the poi-name prefixes and every other kind uses the
 * building-name prefixes.
 */
package app.navigation2;

import java.util.Map;

import org.maplibre.android.maps.Style;

public final class ImageCleaner implements Runnable {

    public final int kind;

    public final Style style;
    public final Long featureId;
    public final Map cache;

    public ImageCleaner(Style style, Long featureId, Map cache, int kind) {
        this.kind = kind;
        this.style = style;
        this.featureId = featureId;
        this.cache = cache;
    }

    @Override
    public final void run() {
        Map cache = this.cache;
        Style style = this.style;
        Long featureId = this.featureId;
        switch (kind) {

            case 0:
                // The id is appended as text, so feature 42 with kind 0 removes poi-name-42 and
                // poi-name-dark-42.
                style.removeImage("poi-name-" + featureId);
                style.removeImage("poi-name-dark-" + featureId);
                cache.remove(featureId);
                break;
            default:
                style.removeImage("building-name-" + featureId);
                style.removeImage("building-name-dark-" + featureId);
                cache.remove(featureId);
                break;
        }
    }

}

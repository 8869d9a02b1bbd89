/*
 * Sizes label candidates before collision checks. For a candidate whose name is visible, it finds
 * the feature by the candidate id and asks the owner's controller for its label layout. It
 * measures the text plus halo padding, widens area labels by an icon and a gap, and converts the
 * result to density-independent units scaled by 0.984. Candidates without a visible name pass
 * through unchanged. The new candidate copies every other field and records whether the layout
 * wrapped.
 */
package cn.zalleno.mapsdk.internal;

import android.text.Layout;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.maplibre.geojson.Feature;

public final class LabelSizeFunction implements Function<LabelCandidate, LabelCandidate> {
    public final ProjectionFrameTask owner;
    public final Map<String, Feature> featureMap;
    public final LocationMode textConfig;

    public LabelSizeFunction(ProjectionFrameTask owner, HashMap<String, Feature> featureMap, LocationMode textConfig) {
        this.owner = owner;
        this.featureMap = featureMap;
        this.textConfig = textConfig;
    }

    @Override
    public final LabelCandidate apply(LabelCandidate candidate) {
        if (!candidate.nameVisible) {
            return candidate;
        }
        // featureMap is keyed by each feature's key property, which is also the candidate id that
        // SymbolPlacementTask assigns.
        Feature feature = featureMap.get(candidate.id);
        LabelLayout layout = owner.controller.getLabelBitmap(feature, this.textConfig);
        Layout textLayout = layout.textLayout;
        float density = owner.controller.density;
        // The halo extends three radii beyond the text on every side
        int padding = (int) Math.ceil(3f * layout.haloRadius);
        int labelWidth = textLayout.getWidth() + 2 * padding;
        int labelHeight = textLayout.getHeight() + 2 * padding;
        // Area labels carry an icon and a gap in front of the text
        if (labelWidth > 0 && feature.hasProperty("areaId")) {
            // At density 2 the icon is 40 px and the gap 6 px, so a 100 px label grows to 146 px
            // wide and becomes at least 40 px tall.
            int iconSize = Math.round(20f * density);
            labelWidth += Math.round(3f * density) + iconSize;
            labelHeight = Math.max(labelHeight, iconSize);
        }

        // Example: a 200 px width at density 2 gives 200 × 0.984 / 2 = 98.4. The factor 0.984 is
        // the same nameSize that SymbolPlacementTask writes on output features.
        float wid = (labelWidth * 0.984f) / density;

        float heg = labelHeight * 0.984f / density;
        return new LabelCandidate(
                candidate.id,
                candidate.entityId,
                candidate.x,
                candidate.y,
                wid,
                heg,
                candidate.iconSize,
                candidate.rank,
                candidate.building,
                candidate.iconInScale,
                candidate.nameVisible,
                candidate.hasName,
                candidate.forceIcon,
                layout.wrapped
        );
    }
}

/*
 * Fills a container with a two-column grid of selectable category tiles, one tile per entry in the
 * index list passed to accept. Each index picks the category name from categories and the
 * localization key from categoryKeys, and the name then looks up its JSON record in
 * categoryRecords. A tile shows the localized title and an icon. When the name equals selected, it
 * also gets a check mark and highlight colors. Clicking a tile hands the choice to
 * DialogActionListener together with the shared choices list, preferences, key, callback and
 * dialog.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.navigation2.DialogActionListener;


import app.map.NavigationSdkInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CategoryOptionsBuilder implements Consumer<List<Integer>> {
    public final Context context;
    public final LinearLayout container;
    public final boolean useIcons;
    public final List categories;
    public final Map categoryRecords;
    public final PoiStyleRegistry iconLoader;
    /**
     * Shared across tiles and calls; a bitmap is built only the first time its marker key is seen.
     */
    public final Map bitmapCache;
    public final String iconPath;
    public final List categoryKeys;
    public final float iconSize;
    public final String selected;
    public final List choices;
    public final SharedPreferences prefs;
    public final TextCallback listener;
    public final String prefKey;
    public final Dialog dialog;

    public CategoryOptionsBuilder(Context context, LinearLayout container, List categories,
                                  LinkedHashMap categoryRecords, List categoryKeys, String selected,
                                  boolean useIcons, PoiStyleRegistry iconLoader, String iconPath,
                                  HashMap bitmapCache, float iconSize, ArrayList choices, SharedPreferences prefs,
                                  String prefKey, TextCallback listener, Dialog dialog) {
        this.context = context;
        this.container = container;
        this.categories = categories;
        this.categoryRecords = categoryRecords;
        this.categoryKeys = categoryKeys;
        this.selected = selected;
        this.useIcons = useIcons;
        this.iconLoader = iconLoader;
        this.iconPath = iconPath;
        this.bitmapCache = bitmapCache;
        this.iconSize = iconSize;
        this.choices = choices;
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void accept(List pair) {
        LinearLayout currentRow = null;
        final List indexes = pair;
        // An empty index list adds nothing. Even display positions start a new row, so position 0
        // always creates currentRow before it is used.
        for (int displayIndex = 0; displayIndex < indexes.size(); displayIndex++) {
            int categoryIndex = (Integer) indexes.get(displayIndex);
            if (displayIndex % 2 == 0) {
                currentRow = new LinearLayout(context);
                container.addView(currentRow);
            }

            String category = (String) categories.get(categoryIndex);
            StringBuilder label = new StringBuilder();
            label.append(MapUtils.localizedTitle(context, (String) categoryKeys.get(categoryIndex), (JSONObject) categoryRecords.get(category)));
            label.append(category.equals(selected) ? "  ✓" : "");
            TextView categoryView = MapUtils.createLabelView(context,
                    label.toString(), 14, category.equals(selected) ? -15570715 : -13351331);
            Drawable icon;
            // With icons on, the record's "icon" field names the marker. A missing record or an
            // empty field falls back to MapRouteUtils.mapPoiCategory.
            if (useIcons) {
                String iconName = categoryRecords.get(category) != null
                        ? ((JSONObject) categoryRecords.get(category)).optString("icon")
                        : "";
                if (iconName.isEmpty()) {
                    iconName = MapRouteUtils.mapPoiCategory(category);
                }
                "poi:".concat(iconName);
                // NavigationSdkInitializer.ensureInitialized runs before each PoiMarkerDrawable is created,
                // once per tile.
                NavigationSdkInitializer.ensureInitialized(context);
                icon = new PoiMarkerDrawable(iconName);
            } else {
                // Otherwise the marker from iconLoader is rendered through ValueMapper at
                // iconSize, but only when its key is absent from bitmapCache.
                BuildingIcon buildingIcon = iconLoader.buildMarker(context, iconPath, category);
                float iconSize = this.iconSize;
                ValueMapper bitmapFactory = new ValueMapper(buildingIcon, iconSize);
                String cacheKey = (String) buildingIcon.key;
                Bitmap bitmap = (Bitmap) bitmapCache.computeIfAbsent(cacheKey, bitmapFactory);
                icon = new BitmapDrawable(context.getResources(), bitmap);
            }

            // Both icon kinds get 28 dp bounds, which setCompoundDrawables needs because it uses
            // the bounds as set. Passing the icon in the second slot places it above the text.
            icon.setBounds(0, 0, MapUtils.dpToPx(context, 28), MapUtils.dpToPx(context, 28));
            categoryView.setCompoundDrawables(null, icon, null, null);
            categoryView.setCompoundDrawablePadding(MapUtils.dpToPx(context, 4));
            // 17 is Gravity.CENTER. The tile has a minimum height of 60 dp and shows at most 3
            // lines of text.
            categoryView.setGravity(17);
            categoryView.setMinHeight(MapUtils.dpToPx(context, 60));
            categoryView.setMaxLines(3);
            categoryView.setPadding(MapUtils.dpToPx(context, 6), MapUtils.dpToPx(context, 6), MapUtils.dpToPx(context, 6), MapUtils.dpToPx(context, 6));
            categoryView.setBackground(MapUtils.createRoundedDrawable(category.equals(selected) ? -1576705 : -657413, 12));

            // Width 0 with weight 1 and height -2 (WRAP_CONTENT) splits each row into equal
            // halves.
            LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            categoryParams.setMargins(MapUtils.dpToPx(context, 3), MapUtils.dpToPx(context, 4), MapUtils.dpToPx(context, 3), MapUtils.dpToPx(context, 4));
            currentRow.addView(categoryView, categoryParams);

            categoryView.setTag("collection-category-option-" + category);
            final Dialog dialog = this.dialog;
            ArrayList categoryChoices = (ArrayList) choices;
            SharedPreferences prefs = this.prefs;
            String prefKey = this.prefKey;
            TextCallback listener = this.listener;
            // Clicks go to DialogActionListener with the choices list, preference key, callback and
            // dialog.
            categoryView.setOnClickListener(new DialogActionListener(categoryChoices, category, prefs, prefKey, listener, dialog));
            // An odd count leaves the last tile alone in its row, so a weighted empty spacer fills
            // the other half and the tile keeps half width. Example: 5 indexes give rows [0,1],
            // [2,3], [4, spacer].
            if (displayIndex == indexes.size() - 1 && displayIndex % 2 == 0) {
                View spacer = new View(context);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                currentRow.addView(spacer, spacerParams);
            }
        }
    }
}

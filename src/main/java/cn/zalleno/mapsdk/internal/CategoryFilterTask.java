/*
 * Rebuilds a category list from the search text and the selected tag, then scrolls back to the
 * top. The tag chips in filterBar are restyled first. Sections are then emitted as pairs of calls:
 * a heading string to resultConsumer, followed by a list of Integer positions to indexConsumer.
 * Positions index titles, and groupNames is read at the same positions, so the two lists must stay
 * parallel. selectedTags[0] holds the current tag, and the literal 全部 selects every group.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CategoryFilterTask implements Runnable {
    public final LinearLayout container;
    public final EditText searchInput;
    public final LinearLayout filterBar;
    public final String[] selectedTags;
    public final List titles;
    public final Map groupsByName;
    public final Context context;
    public final List groupNames;
    public final Consumer resultConsumer;
    public final Consumer indexConsumer;
    public final List recentIndices;
    public final LinkedHashMap groupIndices;
    public final ScrollView scrollView;

    public CategoryFilterTask(LinearLayout container, EditText searchInput, LinearLayout filterBar, String[] selectedTags, List titles, LinkedHashMap groupsByName, Context context, List groupNames, Consumer resultConsumer, CategoryOptionsBuilder indexConsumer, ArrayList recentIndices, LinkedHashMap groupIndices, ScrollView scrollView) {
        this.container = container;
        this.searchInput = searchInput;
        this.filterBar = filterBar;
        this.selectedTags = selectedTags;
        this.titles = titles;
        this.groupsByName = groupsByName;
        this.context = context;
        this.groupNames = groupNames;
        this.resultConsumer = resultConsumer;
        this.indexConsumer = indexConsumer;
        this.recentIndices = recentIndices;
        this.groupIndices = groupIndices;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.container.removeAllViews();
        // The query is trimmed and lower-cased with Locale.ROOT, which matches how the match text
        // is lower-cased below.
        String query = this.searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        int i = 0;
        while (i < this.filterBar.getChildCount()) {
            TextView textView = (TextView) this.filterBar.getChildAt(i);
            String[] tags = this.selectedTags;
            boolean selected;
            // A chip is highlighted only when its tag equals the current tag and the query is
            // empty, so any typed text clears every highlight.
            if (!tags[0].equals(textView.getTag()) || !query.isEmpty()) {
                selected = false;
            } else {
                selected = true;
            }
            textView.setTextColor(selected ? -1 : -10324852);
            textView.setBackground(MapUtils.createRoundedDrawable(selected ? -15570715 : -854535, 16));
            i++;
        }
        if (!query.isEmpty()) {
            ArrayList matches = new ArrayList();
            for (int index = 0; index < this.titles.size(); index++) {
                String key = (String) this.titles.get(index);
                // Empty titles are skipped and never show up in search results.
                if (!key.isEmpty()) {
                    JSONObject group = (JSONObject) this.groupsByName.get(key);
                    // The match text joins the localized title, the localized group title, the raw
                    // group name and the key. A substring search over it lets any of these, or the
                    // group's name and aliases, match the query.
                    String haystack = MapUtils.localizedTitle(this.context, (String) this.groupNames.get(index), group)
                            + " " + MapUtils.getLocalizedText(MapRouteUtils.getLanguageTag(this.context), group, "groupTitles", "group", "")
                            + " " + ((String) this.groupNames.get(index))
                            + " " + key + " ";
                    if (group != null) {
                        haystack = haystack + group.optString("group") + " " + group.optJSONArray("aliases");
                    }
                    if (haystack.toLowerCase(Locale.ROOT).contains(query)) {
                        matches.add(Integer.valueOf(index));
                    }
                }
            }
            // With no matches the hint heading is still sent, followed by an empty position list.
            this.resultConsumer.accept(matches.isEmpty() ? MapRouteUtils.localize(this.context, "没有匹配分类，试试更短的名称或常用叫法") : String.format(Locale.ROOT, MapRouteUtils.localize(this.context, "搜索结果 · %d 项"), new Object[]{Integer.valueOf(matches.size())}));
            this.indexConsumer.accept(matches);
        } else {
            // Recent entries appear only under the 全部 tag. An entry missing from titles is passed
            // on as position −1.
            if (this.selectedTags[0].equals("全部") && !this.recentIndices.isEmpty()) {
                this.resultConsumer.accept(MapRouteUtils.localize(this.context, "最近使用"));
                ArrayList recentPositions = new ArrayList();
                for (String recent : (List<String>) this.recentIndices) {
                    recentPositions.add(Integer.valueOf(this.titles.indexOf(recent)));
                }
                this.indexConsumer.accept(recentPositions);
            }
            for (Map.Entry entry : (Set<Map.Entry>) this.groupIndices.entrySet()) {
                if (this.selectedTags[0].equals("全部") || this.selectedTags[0].equals(entry.getKey())) {
                    // The heading is localized from the JSON of the group's first listed position,
                    // with the group key passed as the last argument. Each list in groupIndices
                    // must therefore be non-empty, or get(0) throws.
                    JSONObject group = (JSONObject) this.groupsByName.get(this.titles.get(((Integer) ((List) entry.getValue()).get(0)).intValue()));
                    this.resultConsumer.accept(MapUtils.getLocalizedText(MapRouteUtils.getLanguageTag(this.context), group, "groupTitles", "group", (String) entry.getKey()));
                    this.indexConsumer.accept((List) entry.getValue());
                }
            }
        }
        // Scrolls to the top so a new result set is not shown at the old scroll offset.
        this.scrollView.scrollTo(0, 0);
    }
}

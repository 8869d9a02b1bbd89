/*
 * Lists route steps as numbered rows. It builds each position's title and subtitle once into
 * rowCache and only restyles the reused ItemRowView on later binds. An empty step list still
 * yields a single placeholder row. Position 0 with a route present is localized directly, while
 * other titles go through NavInstructions.translateInstruction for the context's language.
 */
package cn.zalleno.mapsdk.internal;

import app.storage.NavInstructions;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.List;

/** 路线分段列表适配器。 */
public final class RouteStepAdapter extends BaseAdapter {
    /**
     * Items are cast to ZallenoRouteStep and read by position.
     */
    public final List steps;
    public final Context context;
    public final int accentColor;
    public final ZallenoRoute route;
    public final boolean walkingMode;
    public final int textColor;
    // 按 step index 缓存 (title, subtitle, walking)。
    public final SparseArray<RouteStepRow> rowCache =
            new SparseArray<>();

    public RouteStepAdapter(ArrayList steps, ScopedContext context,
                     int accentColor, ZallenoRoute route,
                     boolean walkingMode, int textColor) {
        this.steps = steps;
        this.context = context;
        this.accentColor = accentColor;
        this.route = route;
        this.walkingMode = walkingMode;
        this.textColor = textColor;
    }

    /**
     * Reports at least one row so that the placeholder shows for an empty list.
     */
    @Override public int getCount() { return Math.max(1, steps.size()); }
    @Override public Object getItem(int position) { return steps.isEmpty() ? null : steps.get(position); }
    /**
     * Every row reports itself disabled, so list taps on rows are not handled as clicks.
     */
    @Override public boolean isEnabled(int position) { return false; }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (steps.isEmpty()) {
            // A recycled view is returned as is rather than building a new placeholder.
            if (convertView != null) return convertView;
            String label = MapRouteUtils.localize(context, "当前路线暂无分段说明");
            return MapRouteUtils.createLabelView((ScopedContext) context, label, 15, accentColor);
        }

        // Rows are cached by position and never evicted here, so each position's text is computed
        // once for the adapter's lifetime.
        RouteStepRow entry = rowCache.get(position);
        if (entry == null) {
            ZallenoRouteStep step = (ZallenoRouteStep) steps.get(position);
            // Position 0 with a non-null route is localized as plain text instead of being
            // translated.
            boolean arrival = route != null && position == 0;
            String instruction = step.getInstruction();
            String text = instruction == null ? MapRouteUtils.localize(context, "继续前行") : instruction;
            // 去掉“本路线包含步行接驳”开头的整句，只保留其后的分段说明。
            if (text.startsWith("本路线包含步行接驳")) {
                // Everything up to and including the first '。' is dropped; text without one stays
                // whole.
                int pipe = text.indexOf('。');
                if (pipe >= 0) text = text.substring(pipe + 1);
            }
            // Walk detection uses the original instruction, so a null instruction counts as a road
            // segment.
            boolean isWalk = instruction != null && MapRouteUtils.isWalkStep(instruction);
            String title;
            if (arrival) {
                title = MapRouteUtils.localize(context, text);
            } else {
                String language = MapRouteUtils.getLanguageTag(context);
                title = NavInstructions.translateInstruction(language, text);
            }
            double dist = step.getDistanceMeters();
            String prefix = MapRouteUtils.localize(context, isWalk ? "步行 · " : "路段 · ");
            // The subtitle is the localized walking or segment prefix followed by the formatted
            // step distance.
            String subtitle = prefix + MapRouteUtils.formatDistance((ScopedContext) context, dist);
            entry = new RouteStepRow(title, subtitle, isWalk);
            rowCache.put(position, entry);
        }

        // Only a recycled ItemRowView is reused; any other view is replaced, because the row
        // fields below need that type.
        ItemRowView row = convertView instanceof ItemRowView ? (ItemRowView) convertView
                : new ItemRowView((ScopedContext) context, walkingMode, textColor, accentColor);
        // 行配色：步行/路段 × 是否选中。
        final boolean walking = entry.walking;
        // Badge colors depend on both the walking flag and the row's selected state.
        int badgeTextColor;
        if (walking) {
            badgeTextColor = row.selected ? -13693 : -6728692;
        } else {
            badgeTextColor = row.selected ? -7094273 : -15570715;
        }
        final int badgeFillColor;
        if (walking) badgeFillColor = row.selected ? -12110814 : -3876;
        else badgeFillColor = row.selected ? -14402730 : -1379585;
        row.badgeBackground.setColor(badgeFillColor);
        row.badgeView.setTextColor(badgeTextColor);
        // Badges number the steps from 1.
        row.badgeView.setText(String.valueOf(position + 1));
        row.titleView.setText(entry.title);
        row.subtitleView.setText(entry.subtitle);
        // Walking subtitles reuse the badge text color, and segment subtitles use the row's accent
        // color.
        row.subtitleView.setTextColor(walking ? badgeTextColor : row.accentColor);
        return row;
    }
}

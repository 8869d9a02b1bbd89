/*
 * Static helpers for a map UI: a bottom-sheet dialog setup that follows the keyboard,
 * halo-outlined label bitmaps, validation of a building outline, button styling, and
 * collision-based label placement. The dialog code builds a group of listener objects that share
 * state through one-element arrays and removes them when the dialog's decor view detaches. Label
 * placement is driven by placeLabels, which sorts candidates, spends icon and name budgets, and
 * calls pickLabelAnchor for each label that may show text. Both share one LabelCollisionGrid, so
 * whatever an earlier candidate reserves blocks later ones, and the sort order decides priority.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Function;

public abstract class MapUtils {

    /**
     * Turns the dialog into a full-width sheet docked at the bottom with the given height. A
     * positive height also attaches keyboard tracking, once per window. A dialog without a window
     * is left untouched.
     */
    public static void setupBottomDialog(Dialog dialog, int height) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(topRoundedBackground(dialog.getContext(), 0xffffffff));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setDimAmount(0.30f);
        // On API 30 and above the window fits the system bars, display cutout and IME insets
        // itself, so the sheet stays clear of them.
        if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.disableFitSystemWindows(window);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            window.setAttributes(attrs);
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
        window.setNavigationBarColor(0xffffffff);
        // Keyboard tracking needs a fixed positive height. The WeakHashMap of windows stops a
        // second call on the same dialog from adding a second set of listeners, and it does not
        // keep a dismissed window alive.
        if (height > 0 && dialog.getWindow() != null) {
            WeakHashMap tracked = DialogKeyboardTracker.windows;
            if (!tracked.containsKey(dialog.getWindow())) {
                // Walk the context wrappers up to the hosting activity
                Context context = dialog.getContext();
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    // A wrapper whose base context is itself would loop forever, so the walk stops
                    // there.
                    if (baseContext == context) break;
                    context = baseContext;
                }
                // With no Activity found, the window is not recorded and nothing is tracked. A
                // later call may try again.
                if (context instanceof Activity) {
                    tracked.put(dialog.getWindow(), Boolean.TRUE);
                    Activity activity = (Activity) context;
                    Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        View decorView = dialogWindow.getDecorView();
                        float density = activity.getResources().getDisplayMetrics().density;
                        // These one-element arrays are mutable slots shared by the scroller, the
                        // focus tracker, the resize task, the insets callbacks and the cleanup, so
                        // each sees the others' updates.
                        WindowInsets[] lastInsets = {null};
                        Runnable[] relayout = {null};
                        EditText[] focusedField = {null};
                        boolean[] layoutFlag = {false};
                        boolean[] focusFlag = {false};
                        support.FocusedFieldScroller scroller = new support.FocusedFieldScroller(focusedField, focusFlag,
                                dialog, activity, decorView, dialogWindow, 3);
                        FocusChangeTracker focusListener = new FocusChangeTracker(focusedField, focusFlag, decorView, scroller);
                        decorView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
                        // Seeds the focused field when an EditText already has focus, since the
                        // global focus listener only reports later changes.
                        if (dialogWindow.getCurrentFocus() instanceof EditText) {
                            focusedField[0] = (EditText) dialogWindow.getCurrentFocus();
                        }
                        relayout[0] = new DialogResizeTask(dialog, activity, lastInsets, decorView, density, layoutFlag,
                                focusFlag, scroller, height, dialogWindow);
                        View activityDecor = activity.getWindow().getDecorView();
                        // Re-run the resize whenever either the dialog or the activity lays out again
                        LayoutChangeRunner layoutListener = new LayoutChangeRunner(0, relayout[0]);
                        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        activityDecor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        if (Build.VERSION.SDK_INT >= 30) {
                            // The insets recorder stores the latest WindowInsets in lastInsets.
                            // The animation callback reads the same slots, so the resize task can
                            // follow the keyboard while it animates.
                            decorView.setOnApplyWindowInsetsListener(new InsetsRecorder(lastInsets, relayout));
                            decorView.setWindowInsetsAnimationCallback(new ImeAnimationCallback(lastInsets, decorView,
                                    relayout, scroller, focusFlag));
                            decorView.requestApplyInsets();
                        }
                        // The cleanup receives every listener that was added, so detaching the
                        // decor view can remove them from both view trees.
                        support.KeyboardCleanup cleanup = new support.KeyboardCleanup(dialogWindow, focusFlag, focusedField,
                                decorView, focusListener, layoutListener, activityDecor, 1);
                        decorView.addOnAttachStateChangeListener(new DetachRunner(0, cleanup));
                        // Posting runs the first resize after the dialog's first layout pass
                        // rather than before its views are measured.
                        decorView.post(relayout[0]);
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Draws the layout twice into a padded bitmap: first as a rounded stroke for the halo, then
     * filled in a text colour adjusted until it reaches style.contrast against the halo. The
     * StaticLayout's own Paint is changed and is left in FILL style with the final colour.
     */
    public static Bitmap createHaloTextBitmap(StaticLayout layout, float density, boolean night, int color, LabelStyle style) {
        Paint paint = layout.getPaint();
        // Padding of 3 dp keeps the stroke from being clipped. At density 2 the padding is 6 px,
        // so the bitmap is layout width + 12 by layout height + 12, tagged at 320 dpi.
        int padding = (int) Math.ceil(density * 3f);
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth() + padding * 2, layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        bitmap.setDensity((int) (density * 160f));
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(padding, padding);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(style.halo * density);
        paint.setColor(night ? 0xff172331 : (style == LabelStyle.DEFAULT ? MapRouteUtils.lightenColor(color) : 0xfffafbfc));
        layout.draw(canvas);
        paint.setStyle(Paint.Style.FILL);

        double target = style.contrast;
        // The contrast is measured against a fixed halo colour for each mode, not against the
        // stroke colour drawn above, which in day mode can depend on the text colour.
        int haloColor = night ? 0xff172331 : 0xfff0f2f5;
        double haloLum = MapRouteUtils.relativeLuminance(haloColor);
        double currentLum = MapRouteUtils.relativeLuminance(color);
        // Contrast ratio is (lighter + 0.05) / (darker + 0.05) of relative luminance, so it runs
        // from 1 (equal) to 21 (white against black).
        double ratio = (Math.max(currentLum, haloLum) + 0.05) / (Math.min(currentLum, haloLum) + 0.05);

        // Binary search for the smallest blend toward white/black that reaches the contrast target
        if (!(ratio >= target)) {
            int toward = night ? 0xffffffff : 0xff000000;
            double low = 0.0, high = 1.0;
            int best = color;
            // Twelve halvings narrow the blend fraction to about 1/4096. best only changes when a
            // candidate meets the target, so if none does within the search, the original colour
            // is kept.
            for (int step = 0; step < 12; step++) {
                double mid = (low + high) / 2.0;
                int candidate = Color.rgb(
                        (int) Math.round(Color.red(color) * (1.0 - mid) + Color.red(toward) * mid),
                        (int) Math.round(Color.green(color) * (1.0 - mid) + Color.green(toward) * mid),
                        (int) Math.round(Color.blue(color) * (1.0 - mid) + Color.blue(toward) * mid));
                double candLum = MapRouteUtils.relativeLuminance(candidate);
                if ((Math.max(candLum, haloLum) + 0.05) / (Math.min(candLum, haloLum) + 0.05) >= target) {
                    best = candidate;
                    high = mid;
                } else {
                    low = mid;
                }
            }
            color = best;
        }
        paint.setColor(color);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Checks that a building outline of 3 to 500 nodes is a simple polygon with no near-duplicate
     * neighbours and enough area. It returns a new list that is closed by repeating the first
     * node, so n nodes give n + 1 entries. Every failure throws IllegalArgumentException with a
     * message for the user.
     */
    public static ArrayList<ZallenoLatLng> closeOutlineRing(List<ZallenoLatLng> nodes) {
        if (nodes.size() < 3 || nodes.size() > 500) {
            throw new IllegalArgumentException("建筑轮廓需要 3 至 500 个节点");
        }
        int count = nodes.size();
        double[] xs = new double[count];
        double[] ys = new double[count];
        // Project to local metres relative to the first node
        double scale = Math.cos(Math.toRadians(nodes.get(0).getLatitude())) * 111_320.0;
        for (int i = 0; i < count; i++) {
            xs[i] = support.GeoMath.longitudeScaled(nodes.get(0), nodes.get(i).getLongitude(), scale);
            ys[i] = (nodes.get(i).getLatitude() - nodes.get(0).getLatitude()) * 110_540.0;
        }
        double area = 0.0;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            // Consecutive nodes, including the last and the first, closer than 0.1 m count as
            // duplicates.
            if (Math.hypot(xs[i] - xs[next], ys[i] - ys[next]) < 0.1) {
                throw new IllegalArgumentException("轮廓节点重复，请撤销多余节点");
            }
            // Shoelace term. The sum is twice the signed area, so the check below against 2.0
            // rejects outlines under about 1 m².
            area += xs[i] * ys[next] - xs[next] * ys[i];
            // Each edge i→next is tested only against edges starting at least two nodes later, so
            // each non-adjacent pair is tested once. The wrap-around edge whose end is node i
            // shares a vertex with edge i and is skipped. With 4 nodes, edge 0-1 is tested against
            // edge 2-3 only.
            for (int left = i + 2; left < count; left++) {
                int right = (left + 1) % count;
                if (right == i) continue;
                double d1 = orientation(xs[i], ys[i], xs[next], ys[next], xs[left], ys[left]);
                double d2 = orientation(xs[i], ys[i], xs[next], ys[next], xs[right], ys[right]);
                double d3 = orientation(xs[left], ys[left], xs[right], ys[right], xs[i], ys[i]);
                double d4 = orientation(xs[left], ys[left], xs[right], ys[right], xs[next], ys[next]);
                // Opposite-or-zero orientation signs on both segments, plus overlapping bounding
                // boxes, catch proper crossings as well as collinear touching or overlapping
                // edges.
                if (d1 * d2 <= 0 && d3 * d4 <= 0
                        && Math.max(Math.min(xs[i], xs[next]), Math.min(xs[left], xs[right])) <= Math.min(Math.max(xs[i], xs[next]), Math.max(xs[left], xs[right]))
                        && Math.max(Math.min(ys[i], ys[next]), Math.min(ys[left], ys[right])) <= Math.min(Math.max(ys[i], ys[next]), Math.max(ys[left], ys[right]))) {
                    throw new IllegalArgumentException("建筑边界不能交叉，请修改轮廓");
                }
            }
        }
        if (Math.abs(area) < 2.0) {
            throw new IllegalArgumentException("建筑轮廓面积过小，请放大地图检查");
        }
        ArrayList<ZallenoLatLng> closed = new ArrayList<>(nodes);
        closed.add(nodes.get(0));
        return closed;
    }

    /**
     * Returns the side index (0 to 3) of the label box that was placed around the candidate, or
     * -1. A cheap pre-check at the candidate's stored size runs before the resolve function
     * measures the real label. The remembered anchor is tried first, then sides in the order 0, 1,
     * 3, 2.
     */
    public static int pickLabelAnchor(LabelCollisionGrid grid, LabelCandidate candidate, HashMap<String, Integer> anchors, boolean navigation, Function<LabelCandidate, LabelCandidate> resolve) {
        // Sizes are clamped to at least 1 so the pre-check boxes are never empty.
        float width = Math.max(1f, candidate.labelWidth);
        float height = Math.max(1f, candidate.labelHeight);
        float anchorOffset = getLabelPadding(candidate.iconSize);
        FloatRect[] outer = LabelCollisionGrid.sidesAround(candidate.x, candidate.y, width, height, anchorOffset);

        // Only measure the label when at least one side is free at minimum size
        boolean anySideFree = false;
        for (int i = 0; i < 4; i++) {
            if (grid.isFree(outer[i])) {
                anySideFree = true;
                break;
            }
        }
        if (!anySideFree) return -1;

        LabelCandidate measured = resolve.apply(candidate);
        width = measured.labelWidth;
        height = measured.labelHeight;
        // A measured width of zero or less means there is no text to place.
        if (width <= 0f) return -1;
        float padding = getLabelPadding(candidate.iconSize);
        // Anchor hints are keyed by candidate id. Values outside 0 to 3 are ignored below.
        int preferred = anchors.getOrDefault(candidate.id, -1);

        // During navigation the label also takes the candidate's own bounds, which must still be free
        FloatRect permanent = navigation && !candidate.isPoi() ? candidate.bounds() : null;
        if (permanent != null && !grid.isFree(permanent)) return -1;

        FloatRect[] anchorsWithPermanent = LabelCollisionGrid.sidesAround(candidate.x, candidate.y, width, height, padding);
        if (permanent != null) {
            for (int i = 0; i < 4; i++) {
                anchorsWithPermanent[i] = LabelCollisionGrid.union(anchorsWithPermanent[i], permanent);
            }
        }

        // The first box that tryPlace accepts wins, so the remembered side keeps a label from
        // jumping between frames when it still fits.
        if (preferred >= 0 && preferred < 4 && grid.tryPlace(anchorsWithPermanent[preferred])) {
            return preferred;
        }
        int[] order = {0, 1, 3, 2};
        for (int side : order) {
            if (side != preferred && grid.tryPlace(anchorsWithPermanent[side])) {
                return side;
            }
        }
        return -1;
    }

    /**
     * Styles a button as a flat rounded pill. filled selects a solid filled look over a light one.
     * Background and text colour both switch on the enabled state.
     */
    public static void styleButton(Button button, boolean filled) {
        Context ctx = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setBackgroundTintList(null);
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        // The disabled state is added before the empty state set. StateListDrawable uses the first
        // matching entry, and the empty set matches every state.
        bg.addState(new int[]{-android.R.attr.state_enabled}, roundedBackground(ctx, filled ? 0xffe5edfa : 0xfff5f7fa, 11, 0));
        bg.addState(new int[0], new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x18246fe5),
                roundedBackground(ctx, filled ? 0xff246fe5 : 0xfff3f6fa, 11, 0), null));
        button.setBackground(bg);
        widgets.ButtonStyler.applyStyle(button, 11, 14);
        // The state order matches the background's: disabled first, with the empty set as the
        // fallback.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new android.content.res.ColorStateList(states, new int[]{0xffa0acbc, filled ? 0xffffffff : 0xff24364b}));
    }

    /**
     * Decides for every candidate whether it shows a name on some side, an icon, a dot or nothing,
     * with a reason string. Candidates are handled in sorted order against one collision grid
     * seeded with the occupied rectangles. The returned map keeps insertion order and holds an
     * entry for every candidate id by the end of the main loop. Navigation mode returns after its
     * own extra passes. Otherwise, crowded dots and margin items are thinned out at the end.
     */
    public static LinkedHashMap<String, LabelPlacement> placeLabels(ArrayList<LabelCandidate> candidates, FloatRect viewport, ArrayList<FloatRect> occupied,
            HashMap<String, Integer> anchors, String selectedId, double zoom, boolean navigation, boolean prefetch,
            Function<LabelCandidate, LabelCandidate> resolve) {
        LabelCollisionGrid grid = new LabelCollisionGrid(viewport.left, viewport.top, viewport.right, viewport.bottom);
        for (FloatRect rect : occupied) grid.insert(rect);
        ArrayList<LabelCandidate> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingInt(new LabelSortKey(0, selectedId))
                .thenComparing(new support.LabelOrderKey(19))
                .thenComparingInt(new LabelRankKey(1))
                .thenComparingInt(new LabelSortKey(1, anchors))
                .thenComparingInt(new LabelRankKey(2))
                .thenComparing(new support.LabelOrderKey(20)));

        LinkedHashMap<String, LabelPlacement> result = new LinkedHashMap<>();
        HashSet<String> visibleSources = new HashSet<>();
        // Budget scales with the viewport area and shrinks as the distance grows
        int iconBudget = Math.max(1,
                (int) Math.round(Math.max(8, Math.min(40, Math.round((viewport.bottom - viewport.top) * (viewport.right - viewport.left) / 8000f)))
                        * Math.max(0.45, Math.min(1.2, Math.log(100.0 / Math.max(1.0, zoom)) * 0.3 / Math.log(2.0) + 0.7))));
        if (navigation) {
            // Navigation raises the budget by a quarter, capped at 56. For example, 28 becomes 35.
            iconBudget = Math.min(56, Math.round(iconBudget * 1.25f));
        }
        // With a budget of 35, quarter is 8, so nameBudget is clamped to 6 and longNameBudget is
        // 8.
        int quarter = iconBudget / 4;
        int nameBudget = Math.max(2, Math.min(6, quarter));
        int longNameBudget = Math.min(12, Math.max(4, quarter));
        HashMap<Long, Integer> tileCounts = new HashMap<>();
        ArrayList<LabelCandidate> deferredRoadLabels = new ArrayList<>();
        ArrayList<LabelCandidate> prefetchedRouteLabels = new ArrayList<>();
        FloatRect expanded = expandBounds(viewport);

        // Prefetch pass, only in navigation and only when there is no selection or the selection
        // has a remembered anchor. Labels with a remembered side are re-placed first, on that side
        // only, so they keep their place as the map moves.
        if (navigation && prefetch && (selectedId.isEmpty() || anchors.containsKey(selectedId))) {
            // The grid temporarily accepts boxes out to the expanded bounds and is reset to the
            // viewport after the pass.
            grid.bounds = expanded;
            for (LabelCandidate item : sorted) {
                Integer hint = anchors.get(item.id);
                if (hint == null || item.isPoi() || !item.iconInScale || !item.nameVisible || !rectContainsPoint(viewport, item)) continue;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                if (iconBudget <= 0 && !item.id.equals(selectedId)) continue;
                LabelCandidate measured = resolve.apply(item);
                float width = measured.labelWidth;
                if (width <= 0f) continue;
                float padding = getLabelPadding(item.iconSize);
                int preferred = hint;
                FloatRect permanent = item.bounds();
                // The box joins the label side with the item's own bounds. No other side is tried
                // here, so an item that does not fit falls through to the main loop.
                if (!(preferred >= 0 && preferred < 4 && grid.tryPlace(LabelCollisionGrid.union(LabelCollisionGrid.sidesAround(item.x, item.y, width, measured.labelHeight, padding)[preferred], permanent)))) {
                    continue;
                }
                result.put(item.id, new LabelPlacement(preferred, true, false, "name"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                tileCounts.merge(tileKey(item), 1, Integer::sum);
                iconBudget--;
            }
            grid.bounds = viewport;
        }

        for (LabelCandidate item : sorted) {
            // Items placed by the prefetch pass are skipped, so each id gets its placement once in
            // this loop.
            if (result.containsKey(item.id)) continue;
            if (!item.iconInScale) {
                result.put(item.id, new LabelPlacement(-1, false, false, "below_icon_scale"));
                continue;
            }
            if (navigation && !item.nameVisible && !item.forceIcon) {
                String reason = item.hasName ? "below_name_scale" : "missing_name";
                result.put(item.id, new LabelPlacement(-1, false, false, reason));
                continue;
            }
            // Items just outside the viewport but inside the expanded bounds are marked
            // prefetched_anchor. In navigation, those with visible names are queued for the final
            // prefetched-name pass.
            if (!rectContainsPoint(viewport, item)) {
                boolean prefetchedMarker = rectContainsPoint(expanded, item);
                if (prefetchedMarker && navigation && item.nameVisible) prefetchedRouteLabels.add(item);
                boolean prefetchedIcon = prefetchedMarker && !navigation && !item.isPoi();
                String reason = prefetchedMarker ? "prefetched_anchor" : "outside_viewport";
                result.put(item.id, new LabelPlacement(-1, prefetchedIcon, false, reason));
                continue;
            }
            // Only one candidate per non-empty entityId may show. A later candidate for the same
            // entity is hidden.
            if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) {
                result.put(item.id, new LabelPlacement(-1, false, false, "same_entity"));
                continue;
            }

            // The icon box is tried before any text, so an icon reserves its space ahead of its
            // own label.
            boolean allowIcon = !item.isPoi() && (!navigation || item.forceIcon) && grid.tryPlace(item.bounds());

            // text placement logic
            int side = -1;
            boolean shouldTryText = false;

            if (item.nameVisible) {
                // POIs draw from their own, smaller budget
                if ((item.isPoi() ? nameBudget : iconBudget) > 0 || item.id.equals(selectedId)) {
                    shouldTryText = true;
                }
            }

            if (shouldTryText) {
                 // Defer road labels once a tile already holds two of them
                 long itemTileKey = tileKey(item);
                 // Example: a non-POI of rank 50 in a tile that already holds two placed labels is
                 // queued and reconsidered after all other items, if budget remains.
                 boolean deferred = !item.isPoi()
                        && tileCounts.getOrDefault(itemTileKey, 0) >= 2
                        && item.rank < 75
                        && !item.id.equals(selectedId);
                 if (deferred) {
                     deferredRoadLabels.add(item);
                     side = -1;
                 } else {
                     side = pickLabelAnchor(grid, item, anchors, navigation, resolve);
                     if (side >= 0) {
                         if (item.isPoi()) nameBudget--;
                         else iconBudget--;
                         tileCounts.merge(itemTileKey, 1, Integer::sum);
                     }
                 }
            }

            // These items show an icon only together with their name
            if (navigation && !item.forceIcon || item.isPoi()) {
                allowIcon = side >= 0;
            }

            boolean showIcon = allowIcon;

            boolean dotOnly = !item.isPoi() && !navigation && !showIcon;
            // Reason priority: a placed name, then an icon, then hidden_label in navigation or for
            // POIs, else a dot.
            String reason = side >= 0 ? "name" : showIcon ? "icon" : navigation || item.isPoi() ? "hidden_label" : "dot";
            result.put(item.id, new LabelPlacement(side, showIcon, dotOnly, reason));
            // Outside navigation the entity is claimed even when nothing visible was placed, which
            // blocks its other candidates.
            if (!item.entityId.isEmpty() && (!navigation || showIcon)) visibleSources.add(item.entityId);
        }

        // handle deferred items if any
        for (LabelCandidate item : deferredRoadLabels) {
             if (iconBudget <= 0) break;
             if (navigation && !item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
             int side = pickLabelAnchor(grid, item, anchors, navigation, resolve);
             if (side >= 0) {
                 LabelPlacement current = result.get(item.id);
                 // The earlier icon and dot decisions carry over outside navigation. In navigation
                 // a placed deferred name always brings its icon.
                 boolean allowIcon = navigation || item.isPoi() || current.showIcon;
                 boolean dotOnly = !navigation && current.showDot;
                 result.put(item.id, new LabelPlacement(side, allowIcon, dotOnly, "name"));
                 if (navigation && !item.entityId.isEmpty()) visibleSources.add(item.entityId);
                 iconBudget--;
             }
        }

        if (navigation) {
            // Navigation-only pass that adds icons without names for hidden items whose resolved
            // label is a long name. It is capped at longNameBudget clamped to 4 to 10 and does not
            // use up longNameBudget.
            int smallCap = Math.min(10, Math.max(4, longNameBudget));
            for (LabelCandidate item : sorted) {
                if (smallCap == 0) break;
                FloatRect permanent = item.bounds();
                if (!result.get(item.id).reason.equals("hidden_label") || !item.nameVisible) continue;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                if (!grid.isFree(permanent)) continue;
                if (!resolve.apply(item).longName) continue;
                // The icon bounds are inserted directly after the isFree check, so later items in
                // this pass collide with them.
                grid.insert(permanent);
                result.put(item.id, new LabelPlacement(-1, true, false, "long_name_icon"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                smallCap--;
            }

            // Queued items just outside the viewport are placed within the expanded bounds. Each
            // placement uses one unit of longNameBudget, and the grid keeps the expanded bounds on
            // return.
            grid.bounds = expanded;
            for (LabelCandidate item : prefetchedRouteLabels) {
                if (longNameBudget == 0) break;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                int side = pickLabelAnchor(grid, item, anchors, true, resolve);
                if (side < 0) continue;
                result.put(item.id, new LabelPlacement(side, true, false, "prefetched_name"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                longNameBudget--;
            }
            return result;
        }

        // Cluster removal
        float minX = expanded.left, minY = expanded.top, maxX = expanded.right, maxY = expanded.bottom;
        LabelCollisionGrid dotGrid = new LabelCollisionGrid(minX, minY, maxX, maxY);
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.showIcon && current.side < 0) continue;
            float x = item.x, y = item.y;
            dotGrid.insert(new FloatRect(x - 2.5f, y - 2.5f, x + 2.5f, y + 2.5f));
        }
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.showDot || current.side >= 0) continue;
            float x = item.x, y = item.y;
            if (!dotGrid.tryPlace(new FloatRect(x - 2.5f, y - 2.5f, x + 2.5f, y + 2.5f))) {
                result.put(item.id, new LabelPlacement(-1, false, false, "density"));
            }
        }

        // A fresh grid reaching 64 past the expanded bounds thins out items outside the viewport
        // that still show an icon or dot. Items inside the viewport are skipped and never reserve
        // space in this grid.
        LabelCollisionGrid finalGrid = new LabelCollisionGrid(minX - 64f, minY - 64f, maxX + 64f, maxY + 64f);
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.showIcon && !current.showDot) continue;
            float x = item.x, y = item.y;
            boolean outside = x < viewport.left || x > viewport.right || y < viewport.top || y > viewport.bottom;
            if (!outside) continue;
            if (!finalGrid.tryPlace(item.bounds())) {
                result.put(item.id, new LabelPlacement(-1, false, false, "density_margin"));
            }
        }
        return result;
    }
}

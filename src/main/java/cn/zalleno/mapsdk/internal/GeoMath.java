/*
 * Static helpers for a navigation UI, with no shared state between them. toVoiceKeys turns one
 * instruction sentence into an ordered list of voice-clip keys. It normalizes the text, tries
 * whole-sentence tables and regex patterns, and recurses on the sentence's pieces; spoken numbers
 * come from appendNumberKeys. getTurnArrow maps an instruction's first clause to an arrow glyph,
 * and buildRoadSubmission checks a recorded-road payload and builds its submission object.
 * orientationOf gives the turn direction of three map points, and createRoundedDrawable builds a
 * rounded background.
 */
package cn.zalleno.mapsdk.internal;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Point;


import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import java.util.Objects;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

/**
 * 全部为静态方法的工具类：导航指令转语音键、转向箭头、
 * 线路提交数据校验、平面方向判断等。
 */
public abstract class GeoMath {

    /**
     * 把一条导航指令文本翻译成语音文件 key 列表（按朗读顺序）。
     * 只识别固定的几套话术，且要求整句匹配；解析不出来就返回 null。
     */
    public static List toVoiceKeys(String instruction) {
        // A null instruction yields null, the same as an unrecognized one.
        if (instruction == null) {
            return null;
        }

        // 先统一归一化；步行的"继续步行N米"改写成行驶句式，再按 walking 选用步行前缀键
        String normalized = MapUtils.simplifyInstruction(instruction);
        // The walking flag is taken before the rewrite below, so a walking distance sentence still
        // gets walking/corridor after it has been turned into the driving form.
        boolean walking = normalized.startsWith("沿当前道路继续步行");
        // Only a sentence that is entirely a walking distance is rewritten. A walking head
        // followed by "，随后…" fails this full match and is left for the generic split further down.
        if (normalized.matches("^沿当前道路继续步行\\d+(?:\\.\\d)?(?:公里|米)$")) {
            normalized = normalized.replace("沿当前道路继续步行", "沿当前道路继续行驶");
        }

        // 步行话术的整句，直接映射到静态键（无数字、无拼段）
        String standalone = null;
        switch (normalized) {
            case "请沿规划路线步行。": standalone = "walking/follow"; break;
            case "前方右转。":
            case "前方右转": standalone = "walking/right"; break;
            case "前方左转。":
            case "前方左转": standalone = "walking/left"; break;
            case "定位信号不稳定，请留意周围环境。": standalone = "walking/location_wait"; break;
            case "请向后转，沿路线步行。": standalone = "walking/uturn"; break;
            case "沿当前道路继续步行。": standalone = "walking/straight"; break;
            case "继续沿当前道路步行。": standalone = "walking/reminder"; break;
            case "开始导航。": standalone = "walking/start"; break;
        }
        if (standalone != null) {
            return Collections.singletonList(standalone);
        }

        // "主说明，随后次说明"：两段分别解析，任一段解析不了就整句返回 null
        int combSep = normalized.indexOf("，随后");
        // This branch handles only combined sentences with a driving-corridor head. A null from
        // either half makes the whole sentence null rather than voicing half of it.
        if (combSep >= 0 && normalized.startsWith("沿当前道路继续行驶")) {
            List main = toVoiceKeys(normalized.substring(0, combSep));
            int tailStart = combSep + "，随后".length();
            List tail = toVoiceKeys(normalized.substring(tailStart));
            if (main != null && tail != null) {
                List keys = new ArrayList(main);
                // "随后" 对应 detail/then
                keys.add("detail/then");
                keys.addAll(tail);
                return keys;
            }
            return null;
        }
        // One decimal digit at most. For example, "沿当前道路继续行驶1.5公里" gives guidance/20_corridor,
        // num_1, num_point, num_5, phrases/kilometers.
        Matcher munged = Pattern.compile("^沿当前道路继续行驶(\\d+)(?:\\.(\\d))?(公里|米)$").matcher(normalized);
        if (munged.matches()) {
            List keys = new ArrayList<>();
            keys.add(walking ? "walking/corridor" : "guidance/20_corridor");
            appendNumberKeys(keys, Long.parseLong(munged.group(1)), true);
            if (munged.group(2) != null) {
                keys.add("num_point");
                appendNumberKeys(keys, Long.parseLong(munged.group(2)), true);
            }
            keys.add(munged.group(3).equals("公里") ? "phrases/kilometers" : "guidance/20_meters");
            return keys;
        }

        // 去掉"按规划路线，"抬头后按余下部分解析
        if (normalized.startsWith("按规划路线，")) {
            // The heading is dropped without a key of its own, so the result is exactly the keys
            // of the remainder.
            return toVoiceKeys(normalized.substring("按规划路线，".length()));
        }
        String straightPrefix = "沿当前道路直行，";
        if (normalized.startsWith(straightPrefix) && !normalized.startsWith(straightPrefix + "随后")) {
            List tail = toVoiceKeys(normalized.substring(straightPrefix.length()));
            if (tail != null) {
                List keys = new ArrayList<>();
                keys.add("continue_straight");
                keys.addAll(tail);
                return keys;
            }
            // 尾巴解析不了就整句返回 null，不退化成只读一半
            return null;
        }
        // This catches every other "，随后" sentence, such as "沿当前道路继续步行100米，随后前方右转". There the head
        // recurses, is rewritten, and becomes walking/corridor, num_1, num_hundred,
        // guidance/20_meters.
        combSep = normalized.indexOf("，随后");
        if (combSep >= 0) {
            List main = toVoiceKeys(normalized.substring(0, combSep));
            List tail = toVoiceKeys(normalized.substring(combSep + "，随后".length()));
            if (main != null && tail != null) {
                List keys = new ArrayList<>(main);
                keys.add("detail/then");
                keys.addAll(tail);
                return keys;
            }
            return null;
        }
        // For example, "前方300米，第2个路口，X" yields detail/distance_300, detail/junction_2, then the
        // code for X from guidanceCode or junctionCode.
        Matcher mdistM = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$").matcher(normalized);
        if (mdistM.matches()) {
            int meter = Integer.parseInt(mdistM.group(1));
            // A distance is voiced only if roundSearchRadius returns it unchanged; any other
            // distance makes the whole sentence null.
            if (meter != roundSearchRadius(meter)) return null;
            String tail = GuidanceCodec.guidanceCode(mdistM.group(3));
            if (tail == null) tail = GuidanceCodec.junctionCode(mdistM.group(3));
            if (tail == null) return null;
            // 带距离的句子里，enter 键改用方向语版本
            if (tail.startsWith("guidance/20_enter_")) {
                tail = tail.replace("guidance/20_enter_", "direction/enter_");
            }
            List keys = new ArrayList<>();
            keys.add("detail/distance_" + meter);
            if (mdistM.group(2) != null) {
                int junctionOrd = Integer.parseInt(mdistM.group(2));
                // Ordinals outside 2–10 have no junction key, so the sentence is rejected.
                if (junctionOrd < 2 || junctionOrd > 10) return null;
                keys.add("detail/junction_" + junctionOrd);
            }
            keys.add(tail);
            return keys;
        }
        // This is tried only after every pattern above, so prefixed, combined and distance
        // sentences are never passed whole to the parser.
        String code = GuidanceCodec.guidanceCode(normalized);
        if (code == null) code = GuidanceCodec.junctionCode(normalized);
        if (code != null) {
            return Collections.singletonList(code);
        }

        // guidanceCode/junctionCode 都未命中时查固定整句
        switch (normalized) {
            case "继续沿当前道路行驶": return Collections.singletonList("driving/reminder");
            case "目的地在您右侧，请步行到达，导航结束": return Collections.singletonList("direction/arrival_right_walk");
            case "目的地在您左侧，请步行到达，导航结束": return Collections.singletonList("direction/arrival_left_walk");
            case "前方道路封闭，请勿驶入，正在重新规划": return Collections.singletonList("traffic/closure");
            case "目的地在前方": return Collections.singletonList("direction/approach_front");
            case "目的地在您前方，已到达附近，导航结束": return Collections.singletonList("direction/arrival_front");
            case "前方施工占道，小心驾驶": return Collections.singletonList("traffic/construction");
            case "沿当前道路继续直行": return Collections.singletonList("junction/reminder");
            case "沿当前道路继续行驶": return Collections.singletonList("guidance/20_corridor");
            case "请先到导航起始位置": return Collections.singletonList("join_start");
            case "目的地在您附近，离您还有一段距离，请步行到达": return Collections.singletonList("walking/access_arrive");
            case "即将到达目的地附近": return Collections.singletonList("direction/approach_unknown");
            case "目的地在您右侧，已到达附近，导航结束": return Collections.singletonList("direction/arrival_right");
            case "目的地在您左侧，已到达附近，导航结束": return Collections.singletonList("direction/arrival_left");
            case "沿当前道路直行": return Collections.singletonList("continue_straight");
            case "正在确认行驶方向，请留意路线": return Collections.singletonList("direction/confirm_heading");
            case "目的地就在附近，请步行到达，导航结束": return Collections.singletonList("arrival_walk");
            case "目的地在您前方，请步行到达，导航结束": return Collections.singletonList("direction/arrival_front_walk");
            case "前方道路连续急转弯，请减速慢行": return Collections.singletonList("guidance/20_bends");
            case "已到达目的地附近，导航结束": return Collections.singletonList("arrival_end");
            case "即将到达目的地": return Collections.singletonList("direction/approach_unknown");
            case "线路已修改": return Collections.singletonList("reroute_once");
            case "定位信号不稳定，请留意道路": return Collections.singletonList("direction/location_wait");
            case "请在允许掉头的位置掉头": return Collections.singletonList("direction/start_uturn");
            case "前方路口，沿当前道路直行": return Collections.singletonList("guidance/20_junction_straight");
            case "请沿导航线路行驶": return Collections.singletonList("follow_route");
            case "前方急转弯，请减速慢行": return Collections.singletonList("guidance/20_bend");
            case "目的地在前方右侧": return Collections.singletonList("direction/approach_right");
            case "目的地在前方左侧": return Collections.singletonList("direction/approach_left");
        }

        // null means no table or pattern matched after normalization.
        return null;
    }

    /**
     * 把一个整数按中文读法拆成数字语音键追加到 out：万/千/百/十分级，
     * 中间缺位补 num_0。isLast 为 true 时 10–19 省去十位上的"一"。
     */
    @SuppressWarnings("unchecked")
    public static void appendNumberKeys(List out, long number, boolean isLast) {
        // Single digits end the recursion. Larger values split around 万, then 千, 百 or 十, and
        // recurse on the high part and the remainder.
        if (number < 10) {
            out.add("num_" + number);
            return;
        }
        if (number >= 10000) {
            appendNumberKeys(out, number / 10000, isLast);
            out.add("num_wan");
            long rem = number % 10000;
            if (rem > 0) {
                // A remainder below 1000 has an empty thousands place. For example, 20030 gives
                // num_2, num_wan, num_0, num_3, num_ten.
                if (rem < 1000) out.add("num_0");
                appendNumberKeys(out, rem, false);
            }
            return;
        }
        // 千/百/十分级拼
        long divisor = number >= 1000 ? 1000 : (number >= 100 ? 100 : 10);
        long high = number / divisor;
        // The leading "one" is dropped only for 10–19 when isLast is true. So 15 gives num_ten,
        // num_5, while with isLast false it gives num_1, num_ten, num_5. Recursive calls pass
        // false, so 115 keeps it: num_1, num_hundred, num_1, num_ten, num_5.
        if (high != 1 || divisor != 10 || !isLast) appendNumberKeys(out, high, false);
        out.add(divisor == 1000 ? "num_thousand" : divisor == 100 ? "num_hundred" : "num_ten");
        long rem = number % divisor;
        if (rem > 0) {
            if (rem < divisor / 10) out.add("num_0");
            appendNumberKeys(out, rem, false);
        }
    }

    /** 纯色圆角矩形背景，半径用 dp 传入，内部换算为 px。 */
    public static GradientDrawable createRoundedDrawable(int color, int cornerRadiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        // The system display density converts dp to px: 8 dp at density 2.0 becomes a 16 px
        // radius.
        gd.setCornerRadius(cornerRadiusDp * Resources.getSystem().getDisplayMetrics().density);
        return gd;
    }

    /** 按指令的首个分句给出转向箭头字符。 */
    public static String getTurnArrow(String inst) {
        if (inst == null) return "↑";
        // Only the first clause decides the arrow, so a later "随后…" part cannot change it.
        String clause = GuidanceCodec.firstClause(inst);

        // Exact phrases are checked before the generic contains tests. "沿当前道路向左转弯" contains "左转"
        // but must give ↖ rather than ↰.
        if (clause.contains("向左前方") || clause.equals("走左侧道路")
                    || clause.equals("沿当前道路向左转弯")) return "↖";
        if (clause.contains("向右前方") || clause.equals("走右侧道路")
                    || clause.equals("沿当前道路向右转弯")) return "↗";
        if (clause.startsWith("向右后方行驶")) return "↘";
        if (clause.startsWith("向左后方行驶")) return "↙";

        if (clause.startsWith("掉头") || clause.equals("请在允许掉头的位置掉头")) return "↶";

        if (clause.equals("正在确认行驶方向，请留意路线")) return "…";

        if (clause.contains("右转")) return "↱";
        if (clause.contains("左转")) return "↰";
        // This reaches "掉头" anywhere in the clause, after the start-of-clause and exact forms have
        // been tried.
        if (clause.contains("掉头")) return "↶";
        if (clause.contains("到达")) return "◎";

        return "↑";
    }

    /** 校验线路数据并拼成提交用的线路草稿；已有 pendingSubmission 时直接返回它的副本。 */
    public static JSONObject buildRoadSubmission(JSONObject payload) throws IOException, JSONException {
        JSONArray points = payload.optJSONArray("points");
        JSONArray samples = payload.optJSONArray("samples");
        // Both arrays need at least two entries. A missing array counts as too short, and the
        // failure is an IOException.
        if (points == null || points.length() < 2 || samples == null || samples.length() < 2) {
            throw new IOException("线路样本不足");
        }
        String requestId = payload.getString("requestId");
        // getString throws JSONException when requestId is absent. Otherwise it must be exactly 36
        // characters of hex digits and hyphens.
        if (!requestId.matches("[a-fA-F0-9-]{36}")) throw new IOException("线路编号无效");
        // A pending submission is returned before the category check, so it succeeds even without
        // selectedCategory. The toString round-trip gives a new object parsed from it.
        if (payload.has("pendingSubmission")) return new JSONObject(payload.getJSONObject("pendingSubmission").toString());
        JSONObject data = new JSONObject();
        for (String key : new String[]{"requestId", "name", "oneWay", "isolated", "speedKph", "manuallyAdjusted",
                "points", "fixes", "samples", "provenance", "recordingGroupId", "publicAccessConfirmed", "travelMode"}) {
            // Only whitelisted keys that are present are copied; absent ones are simply left out.
            if (payload.has(key)) data.put(key, payload.get(key));
        }
        // 未选线路类型时拒绝提交
        String selectedCategory = payload.optString("selectedCategory", "");
        // An absent or empty category is rejected here, after the request checks, so earlier
        // failures take precedence.
        if (selectedCategory.isEmpty()) throw new IOException("请选择线路类型");
        return data.put("roadClass", selectedCategory).put("kind", "road").put("confirmed", true);
    }

    /** 正值为 a-b-c 逆时针（左转），负为顺时针，近似共线时为 0。 */
    public static int orientationOf(Point a, Point b, Point c) {
        double abx = b.longitude() - a.longitude(), aby = b.latitude() - a.latitude();
        double acx = c.longitude() - a.longitude(), acy = c.latitude() - a.latitude();
        // This is the z component of AB × AC, with longitude as x and latitude as y. With ab=(1,0)
        // and ac=(0,1), cross=1 and the result is 1.
        double cross = abx * acy - aby * acx;
        double length = Math.abs(abx) + Math.abs(aby);
        // The tolerance scales with the L1 length of AB, so near-collinear points on long segments
        // still read as 0. When a equals b, both values are 0 and the result is 0.
        return Math.abs(cross) <= length * 1e-10 ? 0 : (cross > 0 ? 1 : -1);
    }


/*
 * Static geometry, bitmap and settings helpers for a map SDK that share no state, so their calls
 * can come in any order. Polygon tests and haversine distance feed the building lookup:
 * findNearestPoi keeps POIs inside a footprint and measures them from an interior point. Other
 * helpers draw marker and label bitmaps, filter and compare JSON display settings, and read or
 * delete files through AtomicFile. scheduleRoadUpload hands road uploading to the JobScheduler.
 */

    public static Bitmap composeMarkerIcon(Bitmap pinBitmap, float density, Bitmap taskBitmap, LabelStyle labelStyle) {
        // The task icon is 24 dp for the default style and 20 dp otherwise. At density 2 with a
        // 40x60 pin this gives 48 px, a 6 px gap and a 94x60 result, with the task image centred
        // vertically at y 6 to 54.
        int taskSize = Math.round(density * (labelStyle == LabelStyle.DEFAULT ? 24 : 20));
        int taskGap = Math.round(3f * density);
        int iconWidth = taskSize + taskGap + pinBitmap.getWidth();
        Bitmap composed = Bitmap.createBitmap(iconWidth, Math.max(taskSize, pinBitmap.getHeight()), Bitmap.Config.ARGB_8888);
        // 160 is the baseline Android density, so the bitmap reports the screen density it was
        // drawn for.
        composed.setDensity((int) (160f * density));
        Canvas canvas = new Canvas(composed);
        canvas.drawBitmap(taskBitmap, null,
                new Rect(0, (composed.getHeight() - taskSize) / 2,
                        taskSize, (composed.getHeight() + taskSize) / 2), new Paint(3));
        canvas.drawBitmap(pinBitmap, taskSize + taskGap, (composed.getHeight() - pinBitmap.getHeight()) / 2f, null);
        // The pin bitmap is recycled here, so callers must not use it after this returns.
        pinBitmap.recycle();
        return composed;
    }

    public static Map<String, Object> parseCachedDisplaySettings(String cachedDisplaySettingsJson) {
        try {
            // A null string yields the normalized empty map rather than an error. Parse failures
            // and argument errors surface as one IllegalStateException.
            return filterDisplaySettings(cachedDisplaySettingsJson == null ? null : new JSONObject(cachedDisplaySettingsJson));
        } catch (JSONException | IllegalArgumentException invalidCache) {
            throw new IllegalStateException("Invalid cached map display settings", invalidCache);
        }
    }

    public static void styleLabelViews(TextView name, TextView secondary) {
        name.setIncludeFontPadding(true);
        name.setSingleLine(false);
        name.setMaxLines(2);
        name.setTextSize(22f);
        name.setEllipsize(TextUtils.TruncateAt.END);
        secondary.setIncludeFontPadding(true);
        secondary.setTextSize(15f);
        secondary.setMaxLines(2);
        secondary.setEllipsize(TextUtils.TruncateAt.END);
        for (TextView label : new TextView[]{name, secondary}) {
            label.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            // These setters are gated by API level because the platform only offers them from API
            // 28 and 26.
            if (Build.VERSION.SDK_INT >= 28) label.setFallbackLineSpacing(true);
            if (Build.VERSION.SDK_INT >= 26) app.compat.AndroidCompatHelpers.setAutoSizeTextTypeDefault(label);
        }
    }

    /** Keeps only the known display-setting keys and copies the non-null entries of "resolvedStyle". */
    public static Map<String, Object> filterDisplaySettings(JSONObject settings) throws JSONException {
        Map<String, Object> filtered = new LinkedHashMap<>();
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Null-valued entries are dropped even for allowed keys.
                if (app.labels.LabelStyles.displayKeys.contains(key) && !settings.isNull(key)) {
                    filtered.put(key, settings.get(key));
                }
                // When resolvedStyle is an object, it is copied into a plain map without its null
                // members. This runs whether or not the key is allowed, and it replaces any raw
                // value stored for the same key just above.
                if ("resolvedStyle".equals(key) && settings.optJSONObject(key) != null) {
                    JSONObject style = settings.getJSONObject(key);
                    Map<String, Object> filteredStyle = new LinkedHashMap<>();
                    Iterator<String> styleKeys = style.keys();
                    while (styleKeys.hasNext()) {
                        String styleKey = styleKeys.next();
                        if (!style.isNull(styleKey)) filteredStyle.put(styleKey, style.get(styleKey));
                    }
                    filtered.put(key, filteredStyle);
                }
            }
        }
        return app.labels.LabelStyles.withResolvedStyle(filtered);
    }

    public static boolean rectContainsPoint(FloatRect viewport, LabelCandidate point) {
        // All four edges are inclusive, so a point on the border counts as contained.
        return point.x >= viewport.left && point.x <= viewport.right
                && point.y >= viewport.top && point.y <= viewport.bottom;
    }

    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        // AtomicFile reads the committed content and restores a leftover backup first. A missing
        // file throws an IOException and bad content throws a JSONException.
        AtomicFile observedFile = new AtomicFile(file);
        return new JSONObject(new String(observedFile.readFully(), StandardCharsets.UTF_8));
    }

    /** Ray-casting point-in-polygon test; a point lying on an edge counts as inside. */
    public static boolean isPointInPolygon(List<ZallenoLatLng> list, ZallenoLatLng lng) {
        // An empty list never enters the loop and returns false.
        boolean inside = false;
        int i = 0;
        while (i < list.size()) {
            ZallenoLatLng first = list.get(i);
            i++;
            // The modulo pairs the last vertex with the first, so the ring need not repeat its
            // start point.
            ZallenoLatLng second = list.get(i % list.size());
            double edgeLng = second.getLongitude() - first.getLongitude();
            double edgeLat = second.getLatitude() - first.getLatitude();
            double pointLng = lng.getLongitude() - first.getLongitude();
            double pointLat = lng.getLatitude() - first.getLatitude();
            double lengthSquared = edgeLng * edgeLng + edgeLat * edgeLat;
            // The projection is clamped to 0..1 to give the nearest point on the segment rather
            // than on the infinite line. A zero-length edge measures from its start vertex.
            double projection = lengthSquared == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (pointLng * edgeLng + pointLat * edgeLat) / lengthSquared));
            // The tolerance is in raw degree units, not metres.
            if (Math.hypot(pointLng - projection * edgeLng, pointLat - projection * edgeLat) < 1.0E-9) return true;
            boolean startAbove = first.getLatitude() > lng.getLatitude();
            boolean endAbove = second.getLatitude() > lng.getLatitude();
            // edgeLat cannot be zero here, because the endpoints lie on opposite sides of the
            // point's latitude. Each edge crossed to the point's east flips the parity.
            if (startAbove != endAbove && lng.getLongitude() < (lng.getLatitude() - first.getLatitude()) * edgeLng / edgeLat + first.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static void deleteCachedFile(Context context, String type, String key, String hash) {
        try {
            File file = MapUtils.getPhotoDraftFile(context, type, key, hash);
            // Deleting through AtomicFile also removes any backup file. Every exception, including
            // one from resolving the path, is swallowed so cleanup never fails the caller.
            new AtomicFile(file).delete();
            new AtomicFile(new File(file.getPath() + ".remote")).delete();
        } catch (Exception ignored) {
        }
    }

    /** The first ring is the outer boundary, the rest are holes. */
    public static boolean isPointInPolygonRings(List<List<Point>> rings, Point pt) {
        // An empty rings list throws here. A ring result of exactly zero passes both the outer and
        // the hole checks.
        if (MapUtils.locatePointInRing(rings.get(0), pt) < 0) return false;
        for (List<Point> hole : rings.subList(1, rings.size())) {
            if (MapUtils.locatePointInRing(hole, pt) > 0) return false;
        }
        return true;
    }

    public static ZallenoPoi findNearestPoi(ZallenoBuilding building, ArrayList<ZallenoPoi> results) {
        // Distances are measured from an interior point of the footprint rather than from its
        // first vertex.
        ZallenoLatLng center = MapUtils.polygonLabelPoint(building.getPoints());
        ZallenoPoi bestPoi = null;
        double minScore = Double.POSITIVE_INFINITY;

        for (ZallenoPoi poi : results) {
            // POIs outside the footprint are skipped, and on equal scores the earlier POI is kept.
            if (!isPointInPolygon(building.getPoints(), poi.getLocation())) continue;
            double distance = haversineDistance(center, poi.getLocation());
            // A POI carrying the building's own name always wins.
            if (poi.getName().equalsIgnoreCase(building.getName())) distance -= 1_000_000.0;
            if (distance < minScore) {
                minScore = distance;
                bestPoi = poi;
            }
        }
        // The id is made non-positive so it cannot collide with positive POI ids. With no
        // qualifying POI, the interior point becomes the location.
        return new ZallenoPoi(
                -Math.abs(building.getId()),
                MapUtils.getBuildingName(building.getId(), building.getName()),
                "建筑物",
                bestPoi != null ? bestPoi.getLocation() : center,
                building
        );
    }

    public static Bitmap createLabelIcon(String text, int color, float density) {
        // At density 2 the icon is 56 px with a 23.52 px radius. A single code point gets text
        // size 31.92 and longer text gets 24.08.
        int size = Math.max(1, Math.round(28f * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Math.round(160f * density));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        float radius = size * 0.42f;
        paint.setColor(color);
        canvas.drawCircle(center, center, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(Color.WHITE);
        // The white ring is stroked over the filled disc using the same radius.
        canvas.drawCircle(center, center, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // Code points are counted, so a surrogate-pair character still gets the larger
        // single-glyph size.
        int length = text.codePointCount(0, text.length());
        paint.setTextSize(size * (length > 1 ? 0.43f : 0.57f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the circle.
        canvas.drawText(text, center, center - (metrics.ascent + metrics.descent) / 2f, paint);
        return bitmap;
    }

    /** True when at least 20 m of the first 200 m of the route run more than 110 degrees away from the bearing. */
    public static boolean isRouteHeadingAlong(ZallenoRoute route, float bearing) {
        double searchedDistance = 0.0;
        double opposedDistance = 0.0;
        for (int i = 1; i < route.getGeometry().size() && searchedDistance < 200.0; i++) {
            ZallenoLatLng from = route.getGeometry().get(i - 1);
            ZallenoLatLng to = route.getGeometry().get(i);
            double distance = haversineDistance(from, to);
            // The step is capped so the counted distance never exceeds 200 m; the last segment
            // contributes only the remainder.
            double step = Math.min(distance, 200.0 - searchedDistance);
            // Segments under 0.1 m are skipped without adding to the searched distance, so
            // duplicate points do not shorten the window.
            if (distance < 0.1) continue;
            double lngDelta = to.getLongitude() - from.getLongitude();
            double latitude = from.getLatitude();
            // Longitude is scaled by the cosine of the latitude, a flat approximation that is
            // adequate over short segments.
            double eastDelta = Math.cos(Math.toRadians(latitude)) * lngDelta;
            double northDelta = to.getLatitude() - latitude;
            double segmentBearing = (Math.toDegrees(Math.atan2(eastDelta, northDelta)) + 360.0) % 360.0;
            // The difference is wrapped into -180..180. For a segment at 10 degrees against a
            // bearing of 350, it becomes ((-340 + 540) % 360) - 180 = 20.
            double difference = ((segmentBearing - bearing) % 360.0 + 540.0) % 360.0 - 180.0;
            if (Math.abs(difference) > 110.0) opposedDistance += step;
            searchedDistance += step;
        }
        return opposedDistance >= 20.0;
    }

    public static double orientation(double p1X, double p1Y, double p2X, double p2Y, double p3X, double p3Y) {
        // The result is the cross product of p1→p2 and p1→p3. It is positive for a
        // counter-clockwise turn in y-up axes, negative for clockwise, and zero when the points
        // are collinear.
        return (p2X - p1X) * (p3Y - p1Y) - (p2Y - p1Y) * (p3X - p1X);
    }

    public static int roundSearchRadius(double rawRadiusMetres) {
        // For 37 m the bucket is 10, giving round(3.7) × 10 = 40. For 1234 m it is 50, giving
        // 1250, which is clamped to 1000. For 12 m the result is 10.
        int bucket = rawRadiusMetres <= 25.0 ? 5 : rawRadiusMetres <= 500.0 ? 10 : 50;
        int rounded = (int) Math.round(rawRadiusMetres / bucket) * bucket;
        return Math.max(10, Math.min(1000, rounded));
    }

    public static void applyBuildingProperties(Feature feature, String sectionType, String displayName, List<ZallenoLatLng> ring, boolean isLbs) {
        // An empty ring uses latitude 0 for the zoom lookups.
        double latitude = ring.isEmpty() ? 0.0 : ring.get(0).getLatitude();
        double area = MapUtils.polygonArea(ring);
        double baseRank = "hotel".equals(sectionType) ? 0 : "apartments".equals(sectionType) ? 10 : app.compat2.CompatUtil.isNameUsable(displayName) ? 40 : 80;
        feature.addNumberProperty("buildingIconMinZoom", !isLbs ? 99.0 : app.compat2.CompatUtil.zoomForLatitude(latitude));
        feature.addNumberProperty("footprintMinZoom", app.compat2.CompatUtil.zoomForDistance(latitude, area));
        // 99 is written when not isLbs, and for the name also when the name is unusable.
        feature.addNumberProperty("buildingNameMinZoom", !isLbs || !app.compat2.CompatUtil.isNameUsable(displayName) ? 99.0 : app.compat2.CompatUtil.zoomForLatitude(latitude));
        // A lower key sorts first: hotels rank 0, apartments 10, usable names 40, others 80.
        // Larger areas subtract up to 5, so a 1000 m² hotel gets about -1.73.
        feature.addNumberProperty("sortKey", baseRank - Math.min(5.0, Math.log1p(area) / 4.0));
    }

    public static boolean jsonEquals(Object first, Object second) throws JSONException {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject firstObject = (JSONObject) first;
            JSONObject secondObject = (JSONObject) second;
            // Key order is ignored for objects, while array order matters below.
            if (firstObject.length() != secondObject.length()) return false;
            Iterator<String> keys = firstObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!secondObject.has(key) || !jsonEquals(firstObject.get(key), secondObject.get(key))) return false;
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray firstArray = (JSONArray) first;
            JSONArray secondArray = (JSONArray) second;
            if (firstArray.length() != secondArray.length()) return false;
            for (int i = 0; i < firstArray.length(); i++) {
                if (!jsonEquals(firstArray.get(i), secondArray.get(i))) return false;
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            // Numbers compare by double value, so 1 equals 1.0. Double.compare also treats NaN as
            // equal to NaN and 0.0 as unequal to -0.0.
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue()) == 0;
        }
        // Anything else falls back to equals, including JSONObject.NULL and mismatched container
        // types.
        return Objects.equals(first, second);
    }

    public static double haversineDistance(ZallenoLatLng a, ZallenoLatLng b) {
        // R is the mean Earth radius, so the result is in metres.
        final double R = 6371000;
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double a1 = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of the square roots keeps the angle stable for both very close and nearly
        // antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a1), Math.sqrt(1 - a1));
        return R * c;
    }

    public static void scheduleRoadUpload(Context context) {
        if (!MapUtils.isRoadUploadEnabled(context)) return;
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Scheduling with the same job id replaces any pending job. Persisting it across
            // reboots requires the boot-completed permission in the manifest.
            scheduler.schedule(new JobInfo.Builder(5920850, new ComponentName(context, RoadUploadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException e) {
            // Scheduling failures are only logged, so callers proceed even when no job was
            // registered.
            Log.w("RoadUpload", "Background scheduling unavailable; persisted queue remains available for manual retry", e);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // For 16 dp at density 2.625 this returns 42.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A text label of sizeSp in color, bold or regular. */
    public static TextView createLabel(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView label = MapUtils.createLabelView(context, text, sizeSp, color);
        label.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return label;
    }

    /** A fill with corners of radiusDp and, unless strokeColor is 0, a 1 dp border in it. */
    public static GradientDrawable roundedBackground(Context context, int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(dpToPx(context, radiusDp));
        if (strokeColor != 0) background.setStroke(Math.max(1, dpToPx(context, 1)), strokeColor);
        return background;
    }

    /**
     * Seconds a prompt takes to speak. In the en and my voices the text becomes its clips and the
     * recorded clip lengths add up; otherwise Chinese speech runs at about four and a half
     * characters a second.
     */
    public static double spokenDuration(String text, String language) {
        if (text == null) return 0.0;
        List keys = MapUtils.getVoiceLocale(language).equals("zh") ? null : toVoiceKeys(text);
        if (keys != null) return voiceDuration(language, keys);
        return 0.3 + text.replaceAll("[，。！？,.!?\\s]", "").length() / 4.5;
    }

    /** Seconds the clips take in the voice of language; a clip of unknown length counts 0.8 s. */
    public static double voiceDuration(String language, List clips) {
        List keys;
        try {
            keys = MapUtils.localizeClips(language, clips);
        } catch (RuntimeException unknownClip) {
            keys = clips;
        }
        double seconds = 0.0;
        for (Object key : keys) {
            Object known = LocaleTable.durations.get(key);
            seconds += known instanceof Number ? ((Number) known).doubleValue() : 0.8;
        }
        return seconds;
    }

    /** zoom reaches required; a label already shown keeps showing 0.3 below it, so it does not flicker at the threshold. */
    public static boolean isAtLeastWithTolerance(boolean shown, double zoom, double required) {
        return zoom >= required - (shown ? 0.3 : 1e-6);
    }

    /** True for a straight instruction that passes a main road, such as "直行通过主干道". */
    public static boolean isMainRoad(String instruction) {
        String clause = GuidanceCodec.firstClause(instruction);
        if (!clause.startsWith("直行通过")) return false;
        for (String road : new String[]{"主干道", "次干道", "二级干道", "环岛"}) {
            if (clause.contains(road)) return true;
        }
        return false;
    }
}

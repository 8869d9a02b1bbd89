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
        String normalized = simplifyInstruction(instruction);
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
        if (normalized.startsWith(straightPrefix)) {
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
            String tail = InstructionParser.guidanceCode(mdistM.group(3));
            if (tail == null) tail = InstructionParser.junctionCode(mdistM.group(3));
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
        String code = InstructionParser.guidanceCode(normalized);
        if (code == null) code = InstructionParser.junctionCode(normalized);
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
        String clause = InstructionParser.firstClause(inst);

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

}

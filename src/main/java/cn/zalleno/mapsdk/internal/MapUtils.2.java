/*
 * Static helpers for a navigation map SDK. They turn voice clip lists into locale resource keys,
 * restyle MapLibre layers for theme, guidance and collection modes, do small geometry and text
 * work, and persist road upload queue entries. localizeClips rewrites compound clips into plain
 * sequences, spelling numbers through addSpokenNumber, and then checks each key against
 * LocaleTable.texts. applyMapTheme and applyCollectionLayers both reset roads through
 * applyRoadStyle before applying their own overrides, so the layer ids they share must stay in
 * step. completeQueuedUpload rewrites a queue entry through writeJsonAtomically; the class itself
 * holds no state.
 */
package cn.zalleno.mapsdk.internal;
import android.content.Context;
import android.util.AtomicFile;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;

import static org.maplibre.android.style.layers.PropertyFactory.backgroundColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconSize;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineRoundLimit;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

public abstract class MapUtils {
    public static final String[] buildingTypes = {"yes", "house", "apartments", "commercial", "retail", "office", "hotel", "school", "hospital", "civic", "cultural", "sports", "religious", "temple", "transport", "parking", "industrial", "warehouse", "agricultural", "village", "ktv", "bar", "internet_cafe", "cinema", "billiards", "chess_room"};


    /**
     * When the voice locale is "zh" the input list itself is returned untouched. Otherwise every
     * clip is first expanded into plain clip names, then each is prefixed with "locale/<voice>/".
     * One key missing from LocaleTable.texts fails the whole call with IllegalArgumentException.
     * Elements are cast to String.
     */
    public static List localizeClips(String language, List clips) {
        String voiceLocale = getVoiceLocale(language);
        if (voiceLocale.equals("zh")) {
            return clips;
        }
        ArrayList clipNames = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            String clip = (String) clips.get(i);
            // Any num_ clip except num_point starts a number run, which the inner loop consumes.
            if (clip.startsWith("num_") && !clip.equals("num_point")) {
                // Collapse a run of number words (digits with ten/hundred/thousand/wan units) into one value.
                long total = 0;
                // group holds the part below wan, and digit holds the last bare digit. For num_3,
                // num_wan, num_2, num_thousand, num_5: wan gives total 30000, thousand gives group
                // 2000, and digit ends at 5, for 32005. A unit with nothing before it counts as
                // one of that unit, so a lone num_ten is 10.
                long group = 0;
                long digit = 0;
                for (; i < clips.size(); i++) {
                    String current = (String) clips.get(i);
                    if (!current.startsWith("num_") || current.equals("num_point")) {
                        break;
                    }
                    String word = current.substring(4);
                    int unit = word.equals("ten") ? 10 : word.equals("hundred") ? 100 : word.equals("thousand") ? 1000 : word.equals("wan") ? 10000 : 0;
                    if (unit == 10000) {
                        long multiplier = group + digit;
                        total = (multiplier == 0 ? 1 : multiplier) * unit + total;
                        group = 0;
                        digit = 0;
                    } else if (unit > 0) {
                        group = (digit == 0 ? 1 : digit) * unit + group;
                        digit = 0;
                    } else {
                        // Any word that is not a unit is parsed as an integer, so a clip such as
                        // num_abc throws NumberFormatException.
                        digit = Integer.parseInt(word);
                    }
                }
                // The inner loop stops on the first clip after the run, or at size. Stepping back
                // keeps the outer loop's increment from skipping that clip.
                i--;
                // The value is spelled again with thousand and hundred only, and values over
                // 1,000,000 throw. For example, 32005 becomes num_32, num_thousand, num_5.
                addSpokenNumber(clipNames, total + group + digit);
            } else if (clip.startsWith("phrases/km_")) {
                // Route summaries keep one decimal place: 1.2 kilometers is num_1, num_point, num_2.
                int tenths = Integer.parseInt(clip.substring(11));
                // The suffix after "phrases/km_" counts tenths of a kilometre. For example, km_125
                // gives total, num_12, num_point, num_5, kilometers, and km_120 leaves out the
                // point and fraction.
                clipNames.add("phrases/total");
                addSpokenNumber(clipNames, tenths / 10);
                int fraction = tenths % 10;
                if (fraction != 0) {
                    clipNames.add("num_point");
                    addSpokenNumber(clipNames, fraction);
                }
                clipNames.add("phrases/kilometers");
            } else if (clip.startsWith("guidance/drive_")) {
                // "guidance/drive_300" becomes corridor, the spoken 300, then meters.
                clipNames.add("guidance/20_corridor");
                addSpokenNumber(clipNames, Integer.parseInt(clip.substring(15)));
                clipNames.add("guidance/20_meters");
            } else if (clip.matches("phrases/duration_[0-9]+")) {
                // For example, duration_135 gives duration_intro, num_2, start_hours, num_15,
                // start_minutes. Duration_120 stops after the hours, and duration_0 yields only
                // the intro.
                int minutes = Integer.parseInt(clip.substring(17));
                clipNames.add("phrases/duration_intro");
                if (minutes >= 60) {
                    addSpokenNumber(clipNames, minutes / 60);
                    clipNames.add("start_hours");
                }
                minutes %= 60;
                if (minutes == 0) {
                    // Whole hours end here; the outer loop still moves on to the next clip.
                    continue;
                }
                addSpokenNumber(clipNames, minutes);
                clipNames.add("start_minutes");
            } else {
                // The two rewrites run in order, so guidance/150_enter_x becomes
                // guidance/20_enter_x and then direction/enter_x.
                if (clip.startsWith("guidance/150_")) {
                    clip = clip.replace("guidance/150_", "guidance/20_");
                }
                if (clip.startsWith("guidance/20_enter_")) {
                    clip = clip.replace("guidance/20_enter_", "direction/enter_");
                }
                // For example, meters300_left adds detail/distance_300 and then becomes
                // guidance/20_left. The ahead_ and now_ forms drop their prefix and add no
                // distance clip. Only one lowercase word may follow the underscore.
                if (clip.matches("(?:ahead|now|meters[0-9]+)_[a-z]+")) {
                    int separator = clip.indexOf('_');
                    String distance = clip.substring(0, separator);
                    if (distance.startsWith("meters")) {
                        clipNames.add("detail/distance_" + distance.substring(6));
                    }
                    clip = "guidance/20_" + clip.substring(separator + 1);
                }
                if (clip.startsWith("junction/") && !clip.equals("junction/reminder")) {
                    // The first part after "junction/" is ignored. Fewer than four underscore
                    // parts throws ArrayIndexOutOfBoundsException. For example,
                    // junction/x_left_200_right reads as left, then, distance 200, right.
                    String[] junction = clip.substring(9).split("_");
                    // Junction clips are read as: turn, then, distance, next turn.
                    clipNames.add("guidance/20_" + junction[1]);
                    clipNames.add("detail/then");
                    clipNames.add("detail/distance_" + junction[2]);
                    clip = "guidance/20_" + junction[3];
                }
                // Every clip ends up here once the rewrites above have run, even one that matched
                // none of them.
                clipNames.add(clip);
            }
        }
        ArrayList localizedNames = new ArrayList<>();
        for (Iterator iterator = clipNames.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            String resourceKey = "locale/" + voiceLocale + "/" + name;
            if (!LocaleTable.texts.containsKey(resourceKey)) {
                throw new IllegalArgumentException(GeoMath.Strings.concatStrings("Missing localized navigation clip: ", resourceKey));
            }
            localizedNames.add(resourceKey);
        }
        return localizedNames;
    }


    /**
     * AtomicFile writes to a side file and replaces the target only in finishWrite, so readers see
     * either the old or the new complete JSON. A failed write discards the partial file and
     * rethrows. If startWrite itself fails, output stays null and nothing needs discarding.
     */
    public static void writeJsonAtomically(File file, JSONObject json) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (Exception e) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw e;
        }
    }


    /**
     * texts is expected to look like {field: {locale: text}}. A blank or missing localized entry
     * falls back to texts[fallbackField], or to fallback when that field is absent. Fallback text
     * always goes through lookupTranslation, but a localized entry found here is returned as is.
     */
    public static String getLocalizedText(String language, JSONObject texts, String field, String fallbackField, String fallback) {
        String locale = LocalizedText.Lookup.resolveLanguage(language);
        if (texts == null) {
            return LocalizedText.Lookup.lookupTranslation(locale, fallback);
        }
        JSONObject localizedTexts = texts.optJSONObject(field);
        String text = "";
        if (localizedTexts != null) {
            text = localizedTexts.optString(locale, "").trim();
        }
        return text.isEmpty() ? LocalizedText.Lookup.lookupTranslation(locale, texts.optString(fallbackField, fallback)) : text;
    }

    /**
     * Writes the lowest byte first, so 0x01020304 becomes 04 03 02 01. The unsigned shift writes a
     * negative value's two's-complement bytes.
     */
    public static void writeIntLittleEndian(ByteArrayOutputStream output, int value) {
        for (int i = 0; i < 4; i++) {
            output.write((value >>> (i * 8)) & 0xff);
        }
    }

    /**
     * detailedMode counts every road as major, even a null class. Otherwise the trimmed,
     * lowercased class must match one of the listed English classes or Chinese labels.
     */
    public static boolean isMajorRoad(String roadClass, boolean detailedMode) {
        String type = roadClass == null ? "" : roadClass.trim().toLowerCase(Locale.ROOT);
        return detailedMode || Arrays.asList(new String[]{"motorway", "motorway_link", "trunk", "trunk_link", "primary", "primary_link", "secondary", "secondary_link", "roundabout", "主干道", "次干道", "二级干道", "环岛"}).contains(type);
    }

    /**
     * Each margin is 45% of its side, clamped to [48, 192]. A width of 100 gets 48, 300 gets 135,
     * and 1000 gets 192. It assumes top is at most bottom.
     */
    public static FloatRect expandBounds(FloatRect bounds) {
        float xMargin = Math.min(192f, Math.max(48f, (bounds.right - bounds.left) * 0.45f));
        float yMargin = Math.min(192f, Math.max(48f, (bounds.bottom - bounds.top) * 0.45f));
        return new FloatRect(bounds.left - xMargin, bounds.top - yMargin, bounds.right + xMargin, bounds.bottom + yMargin);
    }

    /**
     * A null, empty or whitespace-only name is checked code point by code point. Such a name, or
     * one starting with "未命名", is replaced by the id-based label from appendLong. The prefix test
     * runs on the untrimmed name.
     */
    public static String getBuildingName(long id, String name) {
        if (name != null) {
            for (int i = 0, length = name.length(); i < length; ) {
                int codePoint = name.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    return name.startsWith("未命名") ? GeoMath.Strings.appendLong(id, "建筑 #") : name;
                }
                i += Character.charCount(codePoint);
            }
        }
        return GeoMath.Strings.appendLong(id, "建筑 #");
    }


    /**
     * The result is half the input plus 3, but never below 12. For example, 10 gives 12 and 30
     * gives 18.
     */
    public static float getLabelPadding(float minimumPadding) {
        return Math.max(12f, minimumPadding / 2f + 3f);
    }

    /**
     * synchronized keeps two completions in this process from interleaving the read and rewrite of
     * one entry. checkRoadResponse runs before any file access. A missing requestId throws
     * JSONException, and a missing entry file is silently ignored.
     */
    public static synchronized void completeQueuedUpload(Context context, JSONObject payload, JSONObject response) throws IOException, JSONException {
        checkRoadResponse(payload, response);

        File queueDir = new File(context.getFilesDir(), "road-upload-queue");
        File entry = new File(queueDir, payload.getString("requestId") + ".json");
        if (entry.exists()) {
            JSONObject state = readJsonFile(entry);
            // A receipt for a different body is only accepted while the queued entry is still editable.
            if (!jsonEquals(state.getJSONObject("body"), payload) && !state.optBoolean("editable")) {
                throw new IOException("采集回执与队列内容不一致");
            }
            // The entry is marked stored, with its receipt and receive time, editing is locked,
            // and any earlier error is removed.
            state.put("body", payload).put("state", "stored").put("receipt", response).put("receivedAt", System.currentTimeMillis()).put("editable", false).remove("error");
            writeJsonAtomically(entry, state);
        }
    }


    /**
     * Opaque ARGB colours: a lighter blue for dark mode, a deeper blue otherwise.
     */
    public static int getThemeColor(boolean dark) {
        return dark ? 0xFF49B9FF : 0xFF1268E5;
    }

    /**
     * Building layers are always made visible, and only the imagery follows the flag. At 0.18
     * opacity the building fill lets the imagery show through.
     */
    public static void applyCollectionLayers(Style style, boolean visible) {
        if (style == null) return;
        Layer imagery = style.getLayer("collection-imagery");
        if (imagery != null) imagery.setProperties(visibility(visible ? "visible" : "none"));
        for (String layer : new String[]{"building-fill", "selected-building-fill", "building-name", "building-other-name"}) {
            Layer value = style.getLayer(layer);
            if (value != null) value.setProperties(visibility("visible"));
        }
        Layer fill = style.getLayer("building-fill");
        if (fill != null) fill.setProperties(fillOpacity(visible ? 0.18f : 1f));
        // The outline layer is created on demand above the building fill.
        if (style.getSource("buildings") != null && fill != null) {
            Layer outline = style.getLayer("collection-building-outline");
            if (outline == null) {
                outline = new LineLayer("collection-building-outline", "buildings");
                style.addLayerAbove(outline, "building-fill");
            }
            outline.setProperties(lineColor(visible ? "#f3f7ff" : "#8899a8"), lineWidth(0.8f));
        }

        // Roads start from the light base style; collection mode draws them red on a white casing.
        Layer casing = style.getLayer("road-casing");
        Layer road = style.getLayer("road-line");
        // Roads are reset to the light styling on every call, whatever the map theme, so leaving
        // collection mode restores light roads.
        applyRoadStyle(style, false);
        if (visible) {
            if (casing != null) casing.setProperties(lineColor("#ffffff"), lineWidth(4f));
            if (road != null) road.setProperties(lineColor("#ff5349"), lineWidth(2f));
        }
    }

    /**
     * findLastGeometryIndex returning a negative index means false. Otherwise that point must lie
     * at least 100 from the route's final point, as measured by haversineDistance.
     */
    public static boolean isLongRoute(ZallenoRoute route) {
        int index = findLastGeometryIndex(route);
        return index >= 0 && haversineDistance(route.getGeometry().get(index), route.getGeometry().get(route.getGeometry().size() - 1)) >= 100;
    }

    /**
     * style must not be null, because it is used without a check. Active guidance dims the road
     * lines and road-name icons and shrinks POI icons.
     */
    public static void applyMapTheme(Style style, boolean activeGuidance, boolean dark) {
        Layer bg = style.getLayer("background");
        if (bg != null) bg.setProperties(backgroundColor(dark ? "#18232d" : "#f1f3f4"));
        Layer fill = style.getLayer("building-fill");
        if (fill != null)
            fill.setProperties(fillColor(dark ? "#2b3742" : "#e5e8ec"), fillOutlineColor(dark ? "#384550" : "#d4d9df"), fillOpacity(1f), visibility("visible"));
        applyRoadStyle(style, dark);
        Layer roadCasing = style.getLayer("road-casing");
        if (roadCasing != null) roadCasing.setProperties(lineOpacity(activeGuidance ? 0.65f : 1f));
        Layer roadLine = style.getLayer("road-line");
        if (roadLine != null) roadLine.setProperties(lineOpacity(activeGuidance ? 0.76f : 1f));

        Layer roadName = style.getLayer("road-name");
        Expression roadLabel = Expression.get("roadLabel");
        if (roadName != null)
            roadName.setProperties(iconImage(dark ? Expression.concat(roadLabel, Expression.literal(":dark")) : roadLabel), iconOpacity(activeGuidance ? 0.76f : 1f));

        Layer route = style.getLayer("route-line");
        if (route != null) route.setProperties(lineColor(dark ? "#49b9ff" : "#1768e8"), lineWidth(10f));
        for (String id : new String[]{"route-approach-line", "route-end-access-line", "start-connector-line", "end-connector-line"}) {
            Layer layer = style.getLayer(id);
            // The approach and connector lines share one yellow, given as ARGB ints.
            if (layer != null) layer.setProperties(lineColor(dark ? 0xFFFFD34D : 0xFFEAB308));
        }
        Layer alternative = style.getLayer("alternatives-line");
        if (alternative != null)
            alternative.setProperties(lineColor(dark ? "#728ca8" : "#94aec9"));
        Layer homeRoute = style.getLayer("home-cruise-line");
        // Solid red, unaffected by theme.
        if (homeRoute != null)
            homeRoute.setProperties(lineColor("#e23b3b"), lineWidth(5f));
        Layer poi = style.getLayer("poi-symbol");
        if (poi != null) poi.setProperties(visibility("visible"), iconSize(activeGuidance ? 0.72f : 0.8f));
        Layer buildingLayer = style.getLayer("building-name");
        if (buildingLayer != null) buildingLayer.setProperties(iconImage(Expression.get(dark ? "buildingLabelDark" : "buildingLabel")));
        Layer otherBuildingLayer = style.getLayer("building-other-name");
        if (otherBuildingLayer != null) otherBuildingLayer.setProperties(iconImage(Expression.get(dark ? "buildingLabelDark" : "buildingLabel")));
        Layer label = style.getLayer("poi-label");
        if (label != null) label.setProperties(visibility("visible"), iconImage(Expression.get(dark ? "labelDark" : "label")));
        Layer dot = style.getLayer("poi-dot");
        if (dot != null) dot.setProperties(circleColor(dark ? "#a6bdcd" : "#91a5ba"), circleStrokeColor(dark ? "#101f2d" : "#ffffff"));
    }

    /**
     * Matching is by prefix on the lowercased tag, so "en-US" gives en and "my_MM" gives my. Null
     * and every other tag give zh.
     */
    public static String getVoiceLocale(String authorizedLocale) {
        String locale = authorizedLocale == null ? "zh" : authorizedLocale.toLowerCase(Locale.ROOT);
        return locale.startsWith("my") ? "my" : locale.startsWith("en") ? "en" : "zh";
    }

    /**
     * Casing and line widths come from RoadStyleConfig, with true for the casing. Round caps and
     * joins are set on both.
     */
    public static void applyRoadStyle(Style style, boolean darkRoads) {
        Layer casing = style.getLayer("road-casing");
        if (casing != null)
            casing.setProperties(lineColor(darkRoads ? "#52606c" : "#ccd4da"), lineWidth(RoadStyleConfig.RoadStyles.lineWidth(true)), lineCap("round"), lineJoin("round"), lineRoundLimit(1f));

        Layer line = style.getLayer("road-line");
        if (line != null)
            line.setProperties(lineColor(RoadStyleConfig.RoadStyles.roadColor(darkRoads)), lineWidth(RoadStyleConfig.RoadStyles.lineWidth(false)), lineCap("round"), lineJoin("round"), lineRoundLimit(1f));

    }

    /**
     * Matches Chinese "N 米 … turn" instructions with optional lead words and end punctuation. Text
     * that doesn't match, or a distance over 1000, is returned unchanged.
     */
    public static String simplifyInstruction(String instruction) {
        if (instruction == null) return null;
        Matcher meters = Pattern.compile("^(?:前方|距离路口|距路口|请在)?\\s*(\\d{1,4})\\s*米(?:后|处)?[，,\\s]*(左转|右转|掉头|直行)[。！!]?\\s*$").matcher(instruction);
        if (!meters.matches()) return instruction;
        int distance = Integer.parseInt(meters.group(1));
        if (distance > 1000) return instruction;
        // Under 10 only the action is kept, so "前方5米左转" becomes "左转". Otherwise the distance
        // passes through round20 into a "前方…米，action" form.
        return distance < 10 ? meters.group(2) : "前方" + round20(distance) + "米，" + meters.group(2);
    }

    /**
     * Applies the shoelace formula in metres after projecting about the first vertex, with
     * longitude scaled by cos(latitude). Fewer than three vertices give 0. The modulo closes the
     * ring, and abs makes winding order irrelevant. For example, a 0.001° square at the equator
     * gives about 12305 m².
     */
    public static double polygonArea(List vertices) {
        double area = 0;
        double referenceLatitude = !vertices.isEmpty() ? ((ZallenoLatLng) vertices.get(0)).getLatitude() : 0;
        if (vertices.size() > 2) {
            double referenceLongitude = ((ZallenoLatLng) vertices.get(0)).getLongitude(), longitudeScale = Math.cos(Math.toRadians(referenceLatitude)) * 111_320, latitudeScale = 110_540;
            for (int i = 0; i < vertices.size(); i++) {
                ZallenoLatLng a = (ZallenoLatLng) vertices.get(i), b = (ZallenoLatLng) vertices.get((i + 1) % vertices.size());
                area += ((a.getLongitude() - referenceLongitude) * (b.getLatitude() - referenceLatitude) - (b.getLongitude() - referenceLongitude) * (a.getLatitude() - referenceLatitude)) * longitudeScale * latitudeScale;
            }
            area = Math.abs(area) / 2;
        }
        return area;
    }

    /**
     * Accepts only 0 to 1,000,000 and spells thousands and hundreds recursively, with any
     * remainder under 100 as one num_N clip. For example, 1205 gives num_1, num_thousand, num_2,
     * num_hundred, num_5. Zero remainders are left out, and 0 itself gives num_0.
     */
    public static void addSpokenNumber(ArrayList names, long value) {
        if (value < 0 || value > 1_000_000) throw new IllegalArgumentException("Invalid spoken number");
        if (value >= 1000) {
            addSpokenNumber(names, value / 1000);
            names.add("num_thousand");
            if (value % 1000 > 0) addSpokenNumber(names, value % 1000);
        } else if (value >= 100) {
            addSpokenNumber(names, value / 100);
            names.add("num_hundred");
            if (value % 100 > 0) addSpokenNumber(names, value % 100);
        } else {
            names.add("num_" + value);
        }
    }

}

/*
 * Maps Chinese spoken navigation phrases to voice-clip codes and canonical action names, using
 * only static string matching. junctionCode handles two-turn phrases with a distance and
 * guidanceCode handles single maneuvers. Both put 150 in the code when the phrase starts with the
 * junction-ahead prefix and 20 otherwise. firstClause cuts text at its first comma, and
 * classifyAction, isStraightAction and actionText build on it.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GuidanceCodec {
    public final Serializable data;
    public boolean active;

    public GuidanceCodec() {
        data = new HashMap<>();
    }

    /**
     * Returns null for null, for text not shaped as turn, then N metres, turn, and for N outside
     * 10 to 80 or not a multiple of 10. For example, the left-turn, then 30 m, right-turn phrase
     * gives "junction/20_left_30_right". A digit run too long for an int makes parseInt throw
     * NumberFormatException.
     */
    public static String junctionCode(String label) {
        if (label == null) {
            return null;
        }
        String code;
        Matcher m =
                Pattern
                        .compile("^(前方路口，)?(左转|右转|掉头|直行)，随后(\\d+)米(左转|右转|掉头|直行)$")
                        .matcher(label);
        if (m.matches()) {
            int d = Integer.parseInt(m.group(3));
            if (d >= 10 && d <= 80 && d % 10 == 0) {
                // Group 1 is the optional junction-ahead prefix: absent gives 20, present gives
                // 150.
                int w = m.group(1) == null ? 20 : 150;
                code =
                        "junction/"
                                + w
                                + "_"
                                + turnName(m.group(2))
                                + "_"
                                + d
                                + "_"
                                + turnName(m.group(4));
            } else {
                code = null;
            }
        } else {
            code = null;
        }
        return code;
    }

    public static String guidanceCode(String label) {
        String code;
        if (label != null) {
            boolean junctionAlert = label.startsWith("前方路口，");
            // The prefix is five characters (four Han characters plus the full-width comma), so
            // substring(5) removes it exactly.
            String text = junctionAlert ? label.substring(5) : label;
            if (text.startsWith("驶入环岛")) {
                // Only the first number counts. Up to 12 it is kept as written, so 第03个 gives
                // enter_03; above 12, or with no number, the code is plain enter.
                Matcher m = Pattern.compile("第(\\d+)个").matcher(text);
                code =
                        m.find() && Integer.parseInt(m.group(1)) <= 12
                                ? "enter_" + m.group(1)
                                : "enter";
            } else if (text.equals("驶出环岛")) {
                code = "exit";
            } else if (text.equals("左转")) {
                code = "left";
            } else if (text.equals("右转")) {
                code = "right";
            } else if (text.equals("直行")) {
                code = "straight";
            } else if (text.equals("掉头")) {
                code = "uturn";
            } else if (text.equals("向右后方行驶")) {
                code = "rear_right";
            } else if (text.equals("向左后方行驶")) {
                code = "rear_left";
            } else if (text.equals("岔路口向左前方行驶") || text.equals("向左前方行驶")) {
                code = "fork_left";
            } else if (text.equals("岔路口向右前方行驶")
                    || text.equals("向右前方行驶")) {
                code = "fork_right";
            } else if (text.equals("走左侧道路")) {
                code = "keep_left";
            } else if (text.equals("走右侧道路")) {
                code = "keep_right";
            } else if (text.equals("沿当前道路向左转弯")) {
                code = "bend_left";
            } else if (text.equals("沿当前道路向右转弯")) {
                code = "bend_right";
            } else {
                code = null;
            }
            if (code != null) {
                // For example, the prefixed left-turn word gives "guidance/150_left"; text that
                // matched nothing stays null.
                code = "guidance/" + (junctionAlert ? 150 : 20) + "_" + code;
            }
        } else {
            code = null;
        }
        return code;
    }

    /**
     * Left is checked first, and text matching neither phrase is returned unchanged; null throws
     * NullPointerException.
     */
    public static String normalizeKeepLeft(String label) {
        return label.contains("向左前方行驶")
                ? "走左侧道路"
                : label.contains("向右前方行驶")
                ? "走右侧道路"
                : label;
    }

    public static boolean isStraightAction(String action) {
        String head = firstClause(action);
        return head.startsWith("直行通过") ||
                head.equals("直行") ||
                head.equals("继续直行") ||
                head.equals("沿当前道路直行") ||
                head.equals("沿当前道路继续直行");
    }

    public static String firstClause(String action) {
        String v;
        if (action == null) {
            v = "";
        } else {
            // Splits once on a full-width or ASCII comma and keeps the trimmed part before it;
            // text without a comma is just trimmed.
            v = action.split("[，,]", 2)[0].trim();
        }
        return v;
    }

    /**
     * Earlier tests win: roundabout entry, roundabout exit, rear-right, rear-left, then u-turn,
     * left, right and straight by containment, so a clause holding both the left and u-turn words
     * becomes u-turn. Along-current-road bend phrases and clauses matching nothing are returned
     * whole.
     */
    public static String classifyAction(String action) {
        String head = firstClause(action);
        if (!head.contains("驶入环岛")) {
            if (!head.contains("驶出环岛")) {
                if (head.startsWith("向右后方行驶")) {
                    head = "向右后方行驶";
                } else if (head.startsWith("向左后方行驶")) {
                    head = "向左后方行驶";
                } else if (!head.startsWith("沿当前道路")
                        || !head.contains("转弯")) {
                    head =
                            head.contains("掉头")
                                    ? "掉头"
                                    : head.contains("左转")
                                    ? "左转"
                                    : head.contains("右转")
                                    ? "右转"
                                    : head.contains("直行") ? "直行" : head;
                }
            } else {
                head = "驶出环岛";
            }
        } else {
            head = "驶入环岛";
        }
        return head;
    }

    /**
     * Any text other than left, right or straight maps to uturn, and null throws
     * NullPointerException.
     */
    public static String turnName(String label) {
        return label.equals("左转")
                ? "left"
                : label.equals("右转")
                ? "right"
                : label.equals("直行") ? "straight" : "uturn";
    }

    /**
     * A null map or list, or a null element in steps, turns or alternateLabels, throws
     * NullPointerException, so no instance is built from such input.
     */
    public GuidanceCodec(
            String data,
            HashMap attributes,
            ArrayList steps,
            ArrayList turns,
            boolean active,
            ArrayList alternateLabels) {
        this.data = data;
        // The copies reject null elements; the copies themselves are not kept.
        Collections.unmodifiableMap(new HashMap<>(attributes));
        ArrayList stepsCopy = new ArrayList<>(steps.size());
        for (Object step : steps) {
            Objects.requireNonNull(step);
            stepsCopy.add(step);
        }
        Collections.unmodifiableList(stepsCopy);
        ArrayList turnsCopy = new ArrayList<>(turns.size());
        for (Object turn : turns) {
            Objects.requireNonNull(turn);
            turnsCopy.add(turn);
        }
        Collections.unmodifiableList(turnsCopy);
        this.active = active;
        ArrayList labelsCopy = new ArrayList<>(alternateLabels.size());
        for (Object label : alternateLabels) {
            Objects.requireNonNull(label);
            labelsCopy.add(label);
        }
        Collections.unmodifiableList(labelsCopy);
    }

    /** The action of an instruction as spoken: its first clause, keep-left/right as a road side. */
    public static String actionText(String instruction) {
        return normalizeKeepLeft(firstClause(instruction));
    }

    /** The action to take right now, as the "now_" voice clips speak it. */
    public static String immediateText(String action) {
        return "现在" + action;
    }
}

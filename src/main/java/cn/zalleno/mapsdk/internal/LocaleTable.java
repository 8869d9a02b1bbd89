/*
 * Holds two lookup tables of spoken prompts. Both are filled once by the static initializer when
 * the class is first initialized, and both are keyed by the same resource path, such as
 * "locale/en/num_5" or "locale/my/guidance/20_left". texts maps each path to the prompt's written
 * text and durations maps it to a decimal length value. Each put into texts is followed by a put
 * of the same key into durations, so both maps end up with the same key set and one key can be
 * used for both lookups. There are two locales, "en" and "my", and the "my" block repeats the "en"
 * key layout under its own prefix.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;

/**
 * Spoken prompt texts and their durations, keyed by locale resource path.
 */
public abstract class LocaleTable {
    /**
     * Path-to-text table. It is a raw HashMap, so get returns Object and callers must cast to
     * String. It is public and final, but final only fixes the reference: entries can still be
     * added, replaced or removed by any code. A put with a key that already exists replaces the
     * old text, and a lookup of an absent path, such as "locale/en/num_100", returns null.
     */
    public static final HashMap texts = new HashMap();
    /**
     * Path-to-duration table. It shares its keys with texts. Every value is written as a double
     * literal, so autoboxing stores a Double, including whole values like 1.0 for
     * "locale/en/num_45" and 5.0 for "locale/my/direction/arrival_left_walk". A cast to Float or
     * Integer on a value from get therefore throws ClassCastException. get returns null for a
     * missing key, and unboxing that null into a double throws NullPointerException.
     */
    public static final HashMap durations = new HashMap();

    static {
        // Runs once, during class initialization, before any other code can read the maps, and the
        // JVM makes these writes visible to every thread that later uses the class. HashMap has no
        // locks of its own, so any writes made after initialization need their own coordination. A
        // HashMap does not keep insertion order, so placing this "my" entry ahead of the "en"
        // block has no effect on lookups or on which value a key returns.
        texts.put("locale/my/walking/access_arrive", "ခရီးဆုံးသည် အနီးတွင် ရှိသော်လည်း အနည်းငယ် ဝေးပါသေးသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။");
        // Each text is followed by its duration under the identical key string. A key that differs
        // by even one character, such as "walking/access_arrive" against "walking/access_arrival",
        // would create two unrelated half-entries, where texts has a value and durations returns
        // null, or the reverse.
        durations.put("locale/my/walking/access_arrive", 4.85);
        // The same suffix under another locale prefix gives the counterpart prompt. Swapping
        // "locale/my/" for "locale/en/" in the previous key gives this one. The two durations
        // differ (4.85 here against 6.15), so a duration read for one locale cannot stand in for
        // the other.
        texts.put("locale/en/walking/access_arrive", "Your destination is nearby, but still some distance away. Please walk the remaining distance.");
        durations.put("locale/en/walking/access_arrive", 6.15);
        // Some keys have no category segment between the locale and the name: "locale/en/arrival"
        // has three path parts, while "locale/en/walking/arrival" has four. Both forms sit in the
        // same flat map, so the segment count is only part of the string and carries no structure
        // that the map enforces.
        texts.put("locale/en/arrival", "You have arrived near your destination.");
        durations.put("locale/en/arrival", 2.06);
        // "arrival_end" and "arrival_walk" are separate whole prompts, not pieces joined at run
        // time. Their text and duration are stored complete (3.12 and 6.34), so editing the
        // wording of "arrival" does not change either of them.
        texts.put("locale/en/arrival_end", "You have arrived. Navigation ended.");
        durations.put("locale/en/arrival_end", 3.12);
        texts.put("locale/en/arrival_walk", "Your destination is nearby. Walk the remaining distance. Navigation ended.");
        durations.put("locale/en/arrival_walk", 6.34);
        // The text is a complete sentence ending in a period. This sets it apart from the "detail"
        // fragments further down, which end in a comma or carry no punctuation at all.
        texts.put("locale/en/continue_straight", "Continue straight.");
        durations.put("locale/en/continue_straight", 1.14);
        // Distance fragments begin here. They end with a comma, so on their own they are
        // incomplete phrases. Keys are listed in string order rather than numeric order:
        // "distance_10", "distance_100", "distance_1000" and then "distance_110", because the
        // character '0' sorts before '1'. That order is only textual, since a HashMap ignores it
        // anyway.
        texts.put("locale/en/detail/distance_10", "In 10 meters,");
        durations.put("locale/en/detail/distance_10", 1.11);
        texts.put("locale/en/detail/distance_100", "In 100 meters,");
        durations.put("locale/en/detail/distance_100", 1.43);
        // 1000 is the largest distance with a key. A path built from any larger value, such as
        // "distance_1200", finds no entry in either map and both lookups return null.
        texts.put("locale/en/detail/distance_1000", "In 1000 meters,");
        durations.put("locale/en/detail/distance_1000", 1.53);
        texts.put("locale/en/detail/distance_110", "In 110 meters,");
        durations.put("locale/en/detail/distance_110", 1.66);
        texts.put("locale/en/detail/distance_120", "In 120 meters,");
        durations.put("locale/en/detail/distance_120", 1.74);
        texts.put("locale/en/detail/distance_130", "In 130 meters,");
        durations.put("locale/en/detail/distance_130", 1.74);
        texts.put("locale/en/detail/distance_140", "In 140 meters,");
        durations.put("locale/en/detail/distance_140", 1.79);
        // Below 30 the steps are 5 apart: 10, 15, 20 and 25 each have keys. From 30 to 90 the
        // steps are 10 apart, so "distance_35" or "distance_45" returns null.
        texts.put("locale/en/detail/distance_15", "In 15 meters,");
        durations.put("locale/en/detail/distance_15", 1.31);
        texts.put("locale/en/detail/distance_150", "In 150 meters,");
        durations.put("locale/en/detail/distance_150", 1.79);
        texts.put("locale/en/detail/distance_160", "In 160 meters,");
        durations.put("locale/en/detail/distance_160", 1.83);
        texts.put("locale/en/detail/distance_170", "In 170 meters,");
        durations.put("locale/en/detail/distance_170", 1.87);
        texts.put("locale/en/detail/distance_180", "In 180 meters,");
        durations.put("locale/en/detail/distance_180", 1.7);
        texts.put("locale/en/detail/distance_190", "In 190 meters,");
        durations.put("locale/en/detail/distance_190", 1.75);
        texts.put("locale/en/detail/distance_20", "In 20 meters,");
        durations.put("locale/en/detail/distance_20", 1.19);
        // Durations are stored per phrase and are not derived from the number. "distance_200" has
        // 1.38 while "distance_190" has 1.75, so a larger distance can have a shorter value, and
        // no interpolation between neighbours reproduces the table.
        texts.put("locale/en/detail/distance_200", "In 200 meters,");
        durations.put("locale/en/detail/distance_200", 1.38);
        texts.put("locale/en/detail/distance_210", "In 210 meters,");
        durations.put("locale/en/detail/distance_210", 1.63);
        texts.put("locale/en/detail/distance_220", "In 220 meters,");
        durations.put("locale/en/detail/distance_220", 1.73);
        texts.put("locale/en/detail/distance_230", "In 230 meters,");
        durations.put("locale/en/detail/distance_230", 1.74);
        texts.put("locale/en/detail/distance_240", "In 240 meters,");
        durations.put("locale/en/detail/distance_240", 1.76);
        texts.put("locale/en/detail/distance_25", "In 25 meters,");
        durations.put("locale/en/detail/distance_25", 1.44);
        texts.put("locale/en/detail/distance_250", "In 250 meters,");
        durations.put("locale/en/detail/distance_250", 1.77);
        texts.put("locale/en/detail/distance_260", "In 260 meters,");
        durations.put("locale/en/detail/distance_260", 1.83);
        texts.put("locale/en/detail/distance_270", "In 270 meters,");
        durations.put("locale/en/detail/distance_270", 1.84);
        texts.put("locale/en/detail/distance_280", "In 280 meters,");
        durations.put("locale/en/detail/distance_280", 1.69);
        texts.put("locale/en/detail/distance_290", "In 290 meters,");
        durations.put("locale/en/detail/distance_290", 1.75);
        texts.put("locale/en/detail/distance_30", "In 30 meters,");
        durations.put("locale/en/detail/distance_30", 1.18);
        texts.put("locale/en/detail/distance_300", "In 300 meters,");
        durations.put("locale/en/detail/distance_300", 1.4);
        texts.put("locale/en/detail/distance_310", "In 310 meters,");
        durations.put("locale/en/detail/distance_310", 1.68);
        texts.put("locale/en/detail/distance_320", "In 320 meters,");
        durations.put("locale/en/detail/distance_320", 1.78);
        texts.put("locale/en/detail/distance_330", "In 330 meters,");
        durations.put("locale/en/detail/distance_330", 1.78);
        texts.put("locale/en/detail/distance_340", "In 340 meters,");
        durations.put("locale/en/detail/distance_340", 1.79);
        texts.put("locale/en/detail/distance_350", "In 350 meters,");
        durations.put("locale/en/detail/distance_350", 1.83);
        texts.put("locale/en/detail/distance_360", "In 360 meters,");
        durations.put("locale/en/detail/distance_360", 1.87);
        texts.put("locale/en/detail/distance_370", "In 370 meters,");
        durations.put("locale/en/detail/distance_370", 1.88);
        texts.put("locale/en/detail/distance_380", "In 380 meters,");
        durations.put("locale/en/detail/distance_380", 1.73);
        texts.put("locale/en/detail/distance_390", "In 390 meters,");
        durations.put("locale/en/detail/distance_390", 1.79);
        texts.put("locale/en/detail/distance_40", "In 40 meters,");
        durations.put("locale/en/detail/distance_40", 1.22);
        texts.put("locale/en/detail/distance_400", "In 400 meters,");
        durations.put("locale/en/detail/distance_400", 1.47);
        texts.put("locale/en/detail/distance_410", "In 410 meters,");
        durations.put("locale/en/detail/distance_410", 1.74);
        texts.put("locale/en/detail/distance_420", "In 420 meters,");
        durations.put("locale/en/detail/distance_420", 1.84);
        texts.put("locale/en/detail/distance_430", "In 430 meters,");
        durations.put("locale/en/detail/distance_430", 1.83);
        texts.put("locale/en/detail/distance_440", "In 440 meters,");
        durations.put("locale/en/detail/distance_440", 1.84);
        texts.put("locale/en/detail/distance_450", "In 450 meters,");
        durations.put("locale/en/detail/distance_450", 1.86);
        texts.put("locale/en/detail/distance_460", "In 460 meters,");
        durations.put("locale/en/detail/distance_460", 1.91);
        texts.put("locale/en/detail/distance_470", "In 470 meters,");
        durations.put("locale/en/detail/distance_470", 1.94);
        texts.put("locale/en/detail/distance_480", "In 480 meters,");
        durations.put("locale/en/detail/distance_480", 1.78);
        texts.put("locale/en/detail/distance_490", "In 490 meters,");
        durations.put("locale/en/detail/distance_490", 1.82);
        // From 100 through 490 keys exist in steps of 10, which gives 40 values. At 500 the step
        // widens to 50, so "distance_510" through "distance_540" have no entry, and the next key
        // after 500 is "distance_550".
        texts.put("locale/en/detail/distance_50", "In 50 meters,");
        durations.put("locale/en/detail/distance_50", 1.19);
        // Counting every step gives 11 keys below 100, 40 from 100 to 490, 10 from 500 to 950,
        // plus 1000, which makes 62 distance keys for "en". The "my" block uses the same 62
        // numbers.
        texts.put("locale/en/detail/distance_500", "In 500 meters,");
        durations.put("locale/en/detail/distance_500", 1.45);
        texts.put("locale/en/detail/distance_550", "In 550 meters,");
        durations.put("locale/en/detail/distance_550", 1.83);
        texts.put("locale/en/detail/distance_60", "In 60 meters,");
        durations.put("locale/en/detail/distance_60", 1.27);
        texts.put("locale/en/detail/distance_600", "In 600 meters,");
        durations.put("locale/en/detail/distance_600", 1.46);
        texts.put("locale/en/detail/distance_650", "In 650 meters,");
        durations.put("locale/en/detail/distance_650", 1.83);
        texts.put("locale/en/detail/distance_70", "In 70 meters,");
        durations.put("locale/en/detail/distance_70", 1.28);
        texts.put("locale/en/detail/distance_700", "In 700 meters,");
        durations.put("locale/en/detail/distance_700", 1.52);
        texts.put("locale/en/detail/distance_750", "In 750 meters,");
        durations.put("locale/en/detail/distance_750", 1.91);
        texts.put("locale/en/detail/distance_80", "In 80 meters,");
        durations.put("locale/en/detail/distance_80", 1.15);
        texts.put("locale/en/detail/distance_800", "In 800 meters,");
        durations.put("locale/en/detail/distance_800", 1.37);
        texts.put("locale/en/detail/distance_850", "In 850 meters,");
        durations.put("locale/en/detail/distance_850", 1.75);
        texts.put("locale/en/detail/distance_90", "In 90 meters,");
        durations.put("locale/en/detail/distance_90", 1.19);
        texts.put("locale/en/detail/distance_900", "In 900 meters,");
        durations.put("locale/en/detail/distance_900", 1.45);
        texts.put("locale/en/detail/distance_950", "In 950 meters,");
        durations.put("locale/en/detail/distance_950", 1.86);
        // Junction fragments cover numbers 2 to 10 only. "junction_1" has no key, and neither has
        // anything above 10. In string order "junction_10" sorts before "junction_2", which is why
        // it is listed first.
        texts.put("locale/en/detail/junction_10", "At junction number 10,");
        durations.put("locale/en/detail/junction_10", 1.54);
        texts.put("locale/en/detail/junction_2", "At junction number 2,");
        durations.put("locale/en/detail/junction_2", 1.47);
        texts.put("locale/en/detail/junction_3", "At junction number 3,");
        durations.put("locale/en/detail/junction_3", 1.45);
        texts.put("locale/en/detail/junction_4", "At junction number 4,");
        durations.put("locale/en/detail/junction_4", 1.52);
        texts.put("locale/en/detail/junction_5", "At junction number 5,");
        durations.put("locale/en/detail/junction_5", 1.59);
        texts.put("locale/en/detail/junction_6", "At junction number 6,");
        durations.put("locale/en/detail/junction_6", 1.61);
        texts.put("locale/en/detail/junction_7", "At junction number 7,");
        durations.put("locale/en/detail/junction_7", 1.55);
        texts.put("locale/en/detail/junction_8", "At junction number 8,");
        durations.put("locale/en/detail/junction_8", 1.44);
        texts.put("locale/en/detail/junction_9", "At junction number 9,");
        durations.put("locale/en/detail/junction_9", 1.51);
        // The text is a single lowercase word with no punctuation, so it is a connector fragment
        // rather than a prompt that stands alone. With 0.53 it is among the shortest "en"
        // durations.
        texts.put("locale/en/detail/then", "then");
        durations.put("locale/en/detail/then", 0.53);
        // The approach family has four keys: front, left, right and "unknown". A side value
        // outside those three has a text only under the "approach_unknown" key.
        texts.put("locale/en/direction/approach_front", "Your destination is ahead.");
        durations.put("locale/en/direction/approach_front", 1.58);
        texts.put("locale/en/direction/approach_left", "Your destination is left.");
        durations.put("locale/en/direction/approach_left", 1.63);
        texts.put("locale/en/direction/approach_right", "Your destination is right.");
        durations.put("locale/en/direction/approach_right", 1.61);
        texts.put("locale/en/direction/approach_unknown", "Approaching your destination.");
        durations.put("locale/en/direction/approach_unknown", 1.66);
        // Each arrival_<side> text is the matching approach sentence followed by "You have
        // arrived. Navigation ended.", stored as one entry. Its duration (5.58) is its own
        // measured value. It is not approach_front (1.58) plus arrival_end (3.12), which would
        // give 4.70.
        texts.put("locale/en/direction/arrival_front", "Your destination is ahead. You have arrived. Navigation ended.");
        durations.put("locale/en/direction/arrival_front", 5.58);
        // The "_walk" variants swap "You have arrived." for "Walk the remaining distance." Left,
        // right and front each have both a plain and a "_walk" key, which makes six arrival keys
        // under "direction".
        texts.put("locale/en/direction/arrival_front_walk", "Your destination is ahead. Walk the remaining distance. Navigation ended.");
        durations.put("locale/en/direction/arrival_front_walk", 6.23);
        texts.put("locale/en/direction/arrival_left", "Your destination is left. You have arrived. Navigation ended.");
        durations.put("locale/en/direction/arrival_left", 5.64);
        texts.put("locale/en/direction/arrival_left_walk", "Your destination is left. Walk the remaining distance. Navigation ended.");
        durations.put("locale/en/direction/arrival_left_walk", 6.28);
        texts.put("locale/en/direction/arrival_right", "Your destination is right. You have arrived. Navigation ended.");
        durations.put("locale/en/direction/arrival_right", 5.62);
        texts.put("locale/en/direction/arrival_right_walk", "Your destination is right. Walk the remaining distance. Navigation ended.");
        durations.put("locale/en/direction/arrival_right_walk", 6.27);
        // Stands alone among the "direction" keys in having no side or number suffix. Its text is
        // a complete sentence with a duration of 2.21.
        texts.put("locale/en/direction/confirm_heading", "Move safely to confirm your direction.");
        durations.put("locale/en/direction/confirm_heading", 2.21);
        // Roundabout exits are numbered 1 to 12. This family, unlike "detail/junction_", starts at
        // 1. String order places "enter_10", "enter_11" and "enter_12" before "enter_2", and an
        // exit of 13 or more has no key.
        texts.put("locale/en/direction/enter_1", "Enter the roundabout and take exit 1.");
        durations.put("locale/en/direction/enter_1", 2.19);
        // Duration values within the family are not ordered by exit number: "enter_5" has 2.42
        // while "enter_10" has 2.3. Each value belongs to its own phrase.
        texts.put("locale/en/direction/enter_10", "Enter the roundabout and take exit 10.");
        durations.put("locale/en/direction/enter_10", 2.3);
        texts.put("locale/en/direction/enter_11", "Enter the roundabout and take exit 11.");
        durations.put("locale/en/direction/enter_11", 2.36);
        texts.put("locale/en/direction/enter_12", "Enter the roundabout and take exit 12.");
        durations.put("locale/en/direction/enter_12", 2.39);
        texts.put("locale/en/direction/enter_2", "Enter the roundabout and take exit 2.");
        durations.put("locale/en/direction/enter_2", 2.21);
        texts.put("locale/en/direction/enter_3", "Enter the roundabout and take exit 3.");
        durations.put("locale/en/direction/enter_3", 2.26);
        texts.put("locale/en/direction/enter_4", "Enter the roundabout and take exit 4.");
        durations.put("locale/en/direction/enter_4", 2.32);
        texts.put("locale/en/direction/enter_5", "Enter the roundabout and take exit 5.");
        durations.put("locale/en/direction/enter_5", 2.42);
        texts.put("locale/en/direction/enter_6", "Enter the roundabout and take exit 6.");
        durations.put("locale/en/direction/enter_6", 2.41);
        texts.put("locale/en/direction/enter_7", "Enter the roundabout and take exit 7.");
        durations.put("locale/en/direction/enter_7", 2.35);
        texts.put("locale/en/direction/enter_8", "Enter the roundabout and take exit 8.");
        durations.put("locale/en/direction/enter_8", 2.22);
        texts.put("locale/en/direction/enter_9", "Enter the roundabout and take exit 9.");
        durations.put("locale/en/direction/enter_9", 2.29);
        // The driving and walking versions of the weak-signal prompt are separate keys with
        // different endings and durations: 3.56 here against 3.99 for
        // "locale/en/walking/location_wait". Editing one leaves the other as it is.
        texts.put("locale/en/direction/location_wait", "Location signal is weak. Watch the road.");
        durations.put("locale/en/direction/location_wait", 3.56);
        // A separate entry from "guidance/20_uturn" ("Make a U-turn.", 1.03). This one adds "where
        // permitted" and has its own duration of 1.63.
        texts.put("locale/en/direction/start_uturn", "Make a U-turn where permitted.");
        durations.put("locale/en/direction/start_uturn", 1.63);
        // "driving/reminder" and "junction/reminder" look alike but differ in wording ("along"
        // against "on") and duration (1.62 against 1.42). They are two independent entries, not
        // aliases of one.
        texts.put("locale/en/driving/reminder", "Continue along this road.");
        durations.put("locale/en/driving/reminder", 1.62);
        texts.put("locale/en/follow_route", "Follow the route.");
        durations.put("locale/en/follow_route", 1.02);
        // The "20_" prefix is part of every guidance key name and has to be included exactly in a
        // lookup. "locale/en/guidance/bend" without it returns null.
        texts.put("locale/en/guidance/20_bend", "Sharp bend ahead. Slow down.");
        durations.put("locale/en/guidance/20_bend", 2.91);
        texts.put("locale/en/guidance/20_bend_left", "Follow the road to the left.");
        durations.put("locale/en/guidance/20_bend_left", 1.52);
        texts.put("locale/en/guidance/20_bend_right", "Follow the road to the right.");
        durations.put("locale/en/guidance/20_bend_right", 1.49);
        texts.put("locale/en/guidance/20_bends", "Several sharp bends ahead. Slow down.");
        durations.put("locale/en/guidance/20_bends", 3.33);
        // The text ends in "for" with no punctuation, so it is a fragment that leaves the sentence
        // open. "walking/corridor" further down has the same open ending.
        texts.put("locale/en/guidance/20_corridor", "Continue along this road for");
        durations.put("locale/en/guidance/20_corridor", 1.87);
        texts.put("locale/en/guidance/20_enter", "Enter the roundabout.");
        durations.put("locale/en/guidance/20_enter", 1.21);
        texts.put("locale/en/guidance/20_exit", "Exit the roundabout.");
        durations.put("locale/en/guidance/20_exit", 1.3);
        texts.put("locale/en/guidance/20_fork_left", "Take the left fork.");
        durations.put("locale/en/guidance/20_fork_left", 1.31);
        texts.put("locale/en/guidance/20_fork_right", "Take the right fork.");
        durations.put("locale/en/guidance/20_fork_right", 1.3);
        texts.put("locale/en/guidance/20_junction_straight", "Go straight through the junction.");
        durations.put("locale/en/guidance/20_junction_straight", 1.5);
        texts.put("locale/en/guidance/20_keep_left", "Keep left.");
        durations.put("locale/en/guidance/20_keep_left", 0.88);
        texts.put("locale/en/guidance/20_keep_right", "Keep right.");
        durations.put("locale/en/guidance/20_keep_right", 0.81);
        texts.put("locale/en/guidance/20_left", "Turn left.");
        durations.put("locale/en/guidance/20_left", 0.87);
        // A single unit word with no punctuation. It is separate from "phrases/kilometers", which
        // sits under a different category segment.
        texts.put("locale/en/guidance/20_meters", "meters");
        durations.put("locale/en/guidance/20_meters", 0.72);
        // "rear_left" and "rear_right" hold "sharp" turn texts. They are distinct from "20_left"
        // and "20_right", and their durations are about half a unit longer: 1.24 against 0.87 on
        // the left side.
        texts.put("locale/en/guidance/20_rear_left", "Make a sharp left.");
        durations.put("locale/en/guidance/20_rear_left", 1.24);
        texts.put("locale/en/guidance/20_rear_right", "Make a sharp right.");
        durations.put("locale/en/guidance/20_rear_right", 1.21);
        texts.put("locale/en/guidance/20_right", "Turn right.");
        durations.put("locale/en/guidance/20_right", 0.8);
        texts.put("locale/en/guidance/20_straight", "Go straight.");
        durations.put("locale/en/guidance/20_straight", 0.88);
        texts.put("locale/en/guidance/20_uturn", "Make a U-turn.");
        durations.put("locale/en/guidance/20_uturn", 1.03);
        texts.put("locale/en/join_start", "Go to the route starting point.");
        durations.put("locale/en/join_start", 1.71);
        texts.put("locale/en/junction/reminder", "Continue on this road.");
        durations.put("locale/en/junction/reminder", 1.42);
        // Number words cover 0 to 99 as individual keys, followed by the separate words "hundred",
        // "thousand" and "point". In "en" the text of each "num_" entry is the digit string
        // itself, for example "7" for "num_7".
        texts.put("locale/en/num_0", "0");
        durations.put("locale/en/num_0", 0.62);
        texts.put("locale/en/num_1", "1");
        durations.put("locale/en/num_1", 0.48);
        // "num_10" (0.49) is shorter than "num_11" (0.7), and "num_80" (0.44) is shorter than
        // "num_8" (0.48). The values do not follow digit count or size, so each must be read from
        // the map rather than computed.
        texts.put("locale/en/num_10", "10");
        durations.put("locale/en/num_10", 0.49);
        texts.put("locale/en/num_11", "11");
        durations.put("locale/en/num_11", 0.7);
        texts.put("locale/en/num_12", "12");
        durations.put("locale/en/num_12", 0.55);
        texts.put("locale/en/num_13", "13");
        durations.put("locale/en/num_13", 0.7);
        texts.put("locale/en/num_14", "14");
        durations.put("locale/en/num_14", 0.76);
        texts.put("locale/en/num_15", "15");
        durations.put("locale/en/num_15", 0.71);
        texts.put("locale/en/num_16", "16");
        durations.put("locale/en/num_16", 0.84);
        texts.put("locale/en/num_17", "17");
        durations.put("locale/en/num_17", 0.88);
        texts.put("locale/en/num_18", "18");
        durations.put("locale/en/num_18", 0.63);
        texts.put("locale/en/num_19", "19");
        durations.put("locale/en/num_19", 0.71);
        texts.put("locale/en/num_2", "2");
        durations.put("locale/en/num_2", 0.48);
        texts.put("locale/en/num_20", "20");
        durations.put("locale/en/num_20", 0.58);
        texts.put("locale/en/num_21", "21");
        durations.put("locale/en/num_21", 0.8);
        texts.put("locale/en/num_22", "22");
        durations.put("locale/en/num_22", 0.86);
        texts.put("locale/en/num_23", "23");
        durations.put("locale/en/num_23", 0.87);
        texts.put("locale/en/num_24", "24");
        durations.put("locale/en/num_24", 0.89);
        texts.put("locale/en/num_25", "25");
        durations.put("locale/en/num_25", 0.92);
        texts.put("locale/en/num_26", "26");
        durations.put("locale/en/num_26", 0.98);
        texts.put("locale/en/num_27", "27");
        durations.put("locale/en/num_27", 0.91);
        texts.put("locale/en/num_28", "28");
        durations.put("locale/en/num_28", 0.81);
        texts.put("locale/en/num_29", "29");
        durations.put("locale/en/num_29", 0.87);
        texts.put("locale/en/num_3", "3");
        durations.put("locale/en/num_3", 0.45);
        texts.put("locale/en/num_30", "30");
        durations.put("locale/en/num_30", 0.48);
        texts.put("locale/en/num_31", "31");
        durations.put("locale/en/num_31", 0.8);
        texts.put("locale/en/num_32", "32");
        durations.put("locale/en/num_32", 0.84);
        texts.put("locale/en/num_33", "33");
        durations.put("locale/en/num_33", 0.83);
        texts.put("locale/en/num_34", "34");
        durations.put("locale/en/num_34", 0.89);
        texts.put("locale/en/num_35", "35");
        durations.put("locale/en/num_35", 0.93);
        texts.put("locale/en/num_36", "36");
        durations.put("locale/en/num_36", 0.94);
        texts.put("locale/en/num_37", "37");
        durations.put("locale/en/num_37", 0.87);
        texts.put("locale/en/num_38", "38");
        durations.put("locale/en/num_38", 0.78);
        texts.put("locale/en/num_39", "39");
        durations.put("locale/en/num_39", 0.84);
        texts.put("locale/en/num_4", "4");
        durations.put("locale/en/num_4", 0.59);
        texts.put("locale/en/num_40", "40");
        durations.put("locale/en/num_40", 0.57);
        texts.put("locale/en/num_41", "41");
        durations.put("locale/en/num_41", 0.88);
        texts.put("locale/en/num_42", "42");
        durations.put("locale/en/num_42", 0.9);
        texts.put("locale/en/num_43", "43");
        durations.put("locale/en/num_43", 0.89);
        texts.put("locale/en/num_44", "44");
        durations.put("locale/en/num_44", 0.96);
        texts.put("locale/en/num_45", "45");
        // Even this whole value is a Double in the map, because 1.0 is a double literal. It is not
        // an Integer.
        durations.put("locale/en/num_45", 1.0);
        texts.put("locale/en/num_46", "46");
        durations.put("locale/en/num_46", 1.04);
        texts.put("locale/en/num_47", "47");
        durations.put("locale/en/num_47", 0.94);
        texts.put("locale/en/num_48", "48");
        durations.put("locale/en/num_48", 0.89);
        texts.put("locale/en/num_49", "49");
        durations.put("locale/en/num_49", 0.91);
        texts.put("locale/en/num_5", "5");
        durations.put("locale/en/num_5", 0.6);
        texts.put("locale/en/num_50", "50");
        durations.put("locale/en/num_50", 0.62);
        texts.put("locale/en/num_51", "51");
        durations.put("locale/en/num_51", 0.86);
        texts.put("locale/en/num_52", "52");
        durations.put("locale/en/num_52", 0.89);
        texts.put("locale/en/num_53", "53");
        durations.put("locale/en/num_53", 0.9);
        texts.put("locale/en/num_54", "54");
        durations.put("locale/en/num_54", 0.94);
        texts.put("locale/en/num_55", "55");
        durations.put("locale/en/num_55", 0.97);
        texts.put("locale/en/num_56", "56");
        durations.put("locale/en/num_56", 1.01);
        texts.put("locale/en/num_57", "57");
        durations.put("locale/en/num_57", 0.92);
        texts.put("locale/en/num_58", "58");
        durations.put("locale/en/num_58", 0.81);
        texts.put("locale/en/num_59", "59");
        durations.put("locale/en/num_59", 0.89);
        texts.put("locale/en/num_6", "6");
        durations.put("locale/en/num_6", 0.62);
        texts.put("locale/en/num_60", "60");
        durations.put("locale/en/num_60", 0.71);
        texts.put("locale/en/num_61", "61");
        durations.put("locale/en/num_61", 0.95);
        texts.put("locale/en/num_62", "62");
        durations.put("locale/en/num_62", 0.97);
        texts.put("locale/en/num_63", "63");
        durations.put("locale/en/num_63", 0.97);
        texts.put("locale/en/num_64", "64");
        durations.put("locale/en/num_64", 1.02);
        texts.put("locale/en/num_65", "65");
        durations.put("locale/en/num_65", 1.05);
        texts.put("locale/en/num_66", "66");
        durations.put("locale/en/num_66", 1.12);
        texts.put("locale/en/num_67", "67");
        durations.put("locale/en/num_67", 1.06);
        texts.put("locale/en/num_68", "68");
        durations.put("locale/en/num_68", 0.93);
        texts.put("locale/en/num_69", "69");
        durations.put("locale/en/num_69", 1.0);
        texts.put("locale/en/num_7", "7");
        durations.put("locale/en/num_7", 0.62);
        texts.put("locale/en/num_70", "70");
        durations.put("locale/en/num_70", 0.73);
        texts.put("locale/en/num_71", "71");
        durations.put("locale/en/num_71", 0.97);
        texts.put("locale/en/num_72", "72");
        durations.put("locale/en/num_72", 1.02);
        texts.put("locale/en/num_73", "73");
        durations.put("locale/en/num_73", 1.04);
        texts.put("locale/en/num_74", "74");
        durations.put("locale/en/num_74", 1.03);
        texts.put("locale/en/num_75", "75");
        durations.put("locale/en/num_75", 1.08);
        texts.put("locale/en/num_76", "76");
        durations.put("locale/en/num_76", 1.12);
        texts.put("locale/en/num_77", "77");
        durations.put("locale/en/num_77", 1.04);
        texts.put("locale/en/num_78", "78");
        durations.put("locale/en/num_78", 0.96);
        texts.put("locale/en/num_79", "79");
        durations.put("locale/en/num_79", 1.03);
        texts.put("locale/en/num_8", "8");
        durations.put("locale/en/num_8", 0.48);
        texts.put("locale/en/num_80", "80");
        durations.put("locale/en/num_80", 0.44);
        texts.put("locale/en/num_81", "81");
        durations.put("locale/en/num_81", 0.73);
        texts.put("locale/en/num_82", "82");
        durations.put("locale/en/num_82", 0.79);
        texts.put("locale/en/num_83", "83");
        durations.put("locale/en/num_83", 0.78);
        texts.put("locale/en/num_84", "84");
        durations.put("locale/en/num_84", 0.83);
        texts.put("locale/en/num_85", "85");
        durations.put("locale/en/num_85", 0.88);
        texts.put("locale/en/num_86", "86");
        durations.put("locale/en/num_86", 0.9);
        texts.put("locale/en/num_87", "87");
        durations.put("locale/en/num_87", 0.84);
        texts.put("locale/en/num_88", "88");
        durations.put("locale/en/num_88", 0.76);
        texts.put("locale/en/num_89", "89");
        durations.put("locale/en/num_89", 0.8);
        texts.put("locale/en/num_9", "9");
        durations.put("locale/en/num_9", 0.56);
        texts.put("locale/en/num_90", "90");
        durations.put("locale/en/num_90", 0.63);
        texts.put("locale/en/num_91", "91");
        durations.put("locale/en/num_91", 0.84);
        texts.put("locale/en/num_92", "92");
        durations.put("locale/en/num_92", 0.92);
        texts.put("locale/en/num_93", "93");
        durations.put("locale/en/num_93", 0.91);
        texts.put("locale/en/num_94", "94");
        durations.put("locale/en/num_94", 0.96);
        texts.put("locale/en/num_95", "95");
        durations.put("locale/en/num_95", 0.96);
        texts.put("locale/en/num_96", "96");
        durations.put("locale/en/num_96", 1.02);
        texts.put("locale/en/num_97", "97");
        durations.put("locale/en/num_97", 0.93);
        texts.put("locale/en/num_98", "98");
        durations.put("locale/en/num_98", 0.86);
        texts.put("locale/en/num_99", "99");
        durations.put("locale/en/num_99", 0.91);
        // No single key exists for 100 or higher. "num_100" returns null, and values of that size
        // exist only as the separate "num_hundred" and "num_thousand" words, next to the 0 to 99
        // entries.
        texts.put("locale/en/num_hundred", "hundred");
        durations.put("locale/en/num_hundred", 0.55);
        // The text is the word "point", not a "." character, so it is the decimal separator in
        // spoken form. It has its own duration of 0.54.
        texts.put("locale/en/num_point", "point");
        durations.put("locale/en/num_point", 0.54);
        texts.put("locale/en/num_thousand", "thousand");
        durations.put("locale/en/num_thousand", 0.63);
        // The "phrases" category holds four keys: begin, duration_intro, kilometers and total. The
        // text here is identical to "locale/en/walking/start", and so is the duration (1.4), yet
        // the two remain separate entries.
        texts.put("locale/en/phrases/begin", "Starting navigation.");
        durations.put("locale/en/phrases/begin", 1.4);
        // Ends with a comma, like "phrases/total". Both are lead-in fragments that introduce a
        // value and are not full sentences.
        texts.put("locale/en/phrases/duration_intro", "Estimated travel time,");
        durations.put("locale/en/phrases/duration_intro", 1.47);
        texts.put("locale/en/phrases/kilometers", "kilometers");
        durations.put("locale/en/phrases/kilometers", 0.97);
        texts.put("locale/en/phrases/total", "Total distance,");
        durations.put("locale/en/phrases/total", 1.05);
        // A complete short sentence with no category segment. It is separate from
        // "walking/reroute" ("Walking route updated.", 1.31).
        texts.put("locale/en/reroute_once", "Route updated.");
        durations.put("locale/en/reroute_once", 0.92);
        texts.put("locale/en/route_ready", "Route ready.");
        durations.put("locale/en/route_ready", 0.79);
        // The names use a "start_" prefix but sit at the top level, not under "phrases". The
        // lookup therefore needs "locale/en/start_hours" exactly.
        texts.put("locale/en/start_hours", "hours");
        durations.put("locale/en/start_hours", 0.64);
        texts.put("locale/en/start_minutes", "minutes");
        durations.put("locale/en/start_minutes", 0.71);
        // The longest "traffic" entry. Its duration of 5.29 is close to the arrival texts in "en",
        // whereas "traffic/construction" is 3.03.
        texts.put("locale/en/traffic/closure", "Road closed ahead. Do not enter. Finding another route.");
        durations.put("locale/en/traffic/closure", 5.29);
        texts.put("locale/en/traffic/construction", "Roadworks ahead. Drive carefully.");
        durations.put("locale/en/traffic/construction", 3.03);
        // A top-level sentence with no category segment, like "route_ready" and "reroute_once".
        texts.put("locale/en/voice_on", "Voice guidance is on.");
        durations.put("locale/en/voice_on", 1.36);
        // The "walking" category starts here and runs to the end of the "en" block, apart from
        // "walking/access_arrive", which was listed ahead of the "my" entries near the top. This
        // key is a different entry from the top-level "locale/en/arrival" (2.06).
        texts.put("locale/en/walking/arrival", "You have arrived. Walking navigation ended.");
        durations.put("locale/en/walking/arrival", 3.48);
        // An open fragment ending in "for", the walking counterpart of "guidance/20_corridor". Its
        // duration of 2.24 is its own measured value.
        texts.put("locale/en/walking/corridor", "Continue walking along this road for");
        durations.put("locale/en/walking/corridor", 2.24);
        texts.put("locale/en/walking/follow", "Follow the walking route.");
        durations.put("locale/en/walking/follow", 1.38);
        texts.put("locale/en/walking/left", "Turn left ahead.");
        durations.put("locale/en/walking/left", 1.12);
        texts.put("locale/en/walking/location_wait", "Location signal is weak. Watch your surroundings.");
        durations.put("locale/en/walking/location_wait", 3.99);
        texts.put("locale/en/walking/reminder", "Continue walking along this road.");
        durations.put("locale/en/walking/reminder", 1.97);
        texts.put("locale/en/walking/reroute", "Walking route updated.");
        durations.put("locale/en/walking/reroute", 1.31);
        texts.put("locale/en/walking/right", "Turn right ahead.");
        durations.put("locale/en/walking/right", 1.01);
        // Text and duration are identical to "phrases/begin" ("Starting navigation.", 1.4), but
        // they are stored twice. Changing one does not change the other.
        texts.put("locale/en/walking/start", "Starting navigation.");
        durations.put("locale/en/walking/start", 1.4);
        // The text and duration (1.5) duplicate "guidance/20_junction_straight" in "en". In the
        // "my" block the same two keys hold different texts and durations.
        texts.put("locale/en/walking/straight", "Go straight through the junction.");
        durations.put("locale/en/walking/straight", 1.5);
        // This is the last "en" entry. From here on every key uses the "locale/my/" prefix and
        // repeats an "en" suffix.
        texts.put("locale/en/walking/uturn", "Turn around and follow the walking route.");
        durations.put("locale/en/walking/uturn", 2.11);
        // The "my" block begins. For each "en" suffix in this map there is a "my" key with that
        // suffix, including "walking/access_arrive" placed near the top. A path built for one
        // locale can therefore be switched to the other by changing only the locale segment.
        texts.put("locale/my/arrival", "ခရီးဆုံးအနီးသို့ ရောက်ပါပြီ။");
        durations.put("locale/my/arrival", 1.7);
        texts.put("locale/my/arrival_end", "ခရီးဆုံးသို့ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        // "my" durations are written with up to six decimals (2.783333) while "en" uses two
        // (3.12). Both are stored as Doubles, so any comparison or rounding of them has to allow
        // for the extra digits.
        durations.put("locale/my/arrival_end", 2.783333);
        texts.put("locale/my/arrival_walk", "ခရီးဆုံး အနီးတွင်ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/arrival_walk", 4.6);
        texts.put("locale/my/continue_straight", "ရှေ့တည့်တည့် ဆက်မောင်းပါ။");
        durations.put("locale/my/continue_straight", 1.4);
        // The text keeps the Arabic digits "10", the same number as in the key. The "my" distance
        // set matches "en": 62 keys from 10 to 1000.
        texts.put("locale/my/detail/distance_10", "10 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_10", 1.333333);
        texts.put("locale/my/detail/distance_100", "100 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_100", 1.366667);
        // The "my" value for "distance_1000" (1.283333) is shorter than for "distance_10"
        // (1.333333). As in "en", the length comes from each phrase and not from the number.
        texts.put("locale/my/detail/distance_1000", "1000 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_1000", 1.283333);
        texts.put("locale/my/detail/distance_110", "110 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_110", 1.625);
        texts.put("locale/my/detail/distance_120", "120 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_120", 1.683333);
        texts.put("locale/my/detail/distance_130", "130 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_130", 1.775);
        texts.put("locale/my/detail/distance_140", "140 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_140", 1.716667);
        texts.put("locale/my/detail/distance_15", "15 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_15", 1.5);
        texts.put("locale/my/detail/distance_150", "150 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_150", 1.75);
        texts.put("locale/my/detail/distance_160", "160 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_160", 1.791667);
        texts.put("locale/my/detail/distance_170", "170 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_170", 1.783333);
        texts.put("locale/my/detail/distance_180", "180 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_180", 1.725);
        texts.put("locale/my/detail/distance_190", "190 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_190", 1.741667);
        texts.put("locale/my/detail/distance_20", "20 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_20", 1.35);
        texts.put("locale/my/detail/distance_200", "200 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_200", 1.366667);
        texts.put("locale/my/detail/distance_210", "210 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_210", 1.625);
        texts.put("locale/my/detail/distance_220", "220 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_220", 1.675);
        texts.put("locale/my/detail/distance_230", "230 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_230", 1.758333);
        texts.put("locale/my/detail/distance_240", "240 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_240", 1.775);
        texts.put("locale/my/detail/distance_25", "25 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_25", 1.616667);
        texts.put("locale/my/detail/distance_250", "250 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_250", 1.691667);
        texts.put("locale/my/detail/distance_260", "260 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_260", 1.883333);
        texts.put("locale/my/detail/distance_270", "270 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_270", 1.8);
        texts.put("locale/my/detail/distance_280", "280 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_280", 1.75);
        texts.put("locale/my/detail/distance_290", "290 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_290", 1.725);
        texts.put("locale/my/detail/distance_30", "30 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_30", 1.35);
        texts.put("locale/my/detail/distance_300", "300 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_300", 1.441667);
        texts.put("locale/my/detail/distance_310", "310 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_310", 1.683333);
        texts.put("locale/my/detail/distance_320", "320 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_320", 1.758333);
        texts.put("locale/my/detail/distance_330", "330 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_330", 1.841667);
        texts.put("locale/my/detail/distance_340", "340 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_340", 1.825);
        texts.put("locale/my/detail/distance_350", "350 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_350", 1.841667);
        texts.put("locale/my/detail/distance_360", "360 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_360", 1.908333);
        texts.put("locale/my/detail/distance_370", "370 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_370", 1.875);
        texts.put("locale/my/detail/distance_380", "380 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_380", 1.825);
        texts.put("locale/my/detail/distance_390", "390 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_390", 1.825);
        texts.put("locale/my/detail/distance_40", "40 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_40", 1.375);
        texts.put("locale/my/detail/distance_400", "400 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_400", 1.408333);
        texts.put("locale/my/detail/distance_410", "410 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_410", 1.758333);
        texts.put("locale/my/detail/distance_420", "420 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_420", 1.775);
        texts.put("locale/my/detail/distance_430", "430 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_430", 1.758333);
        texts.put("locale/my/detail/distance_440", "440 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_440", 1.825);
        texts.put("locale/my/detail/distance_450", "450 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_450", 1.816667);
        texts.put("locale/my/detail/distance_460", "460 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_460", 1.941667);
        texts.put("locale/my/detail/distance_470", "470 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_470", 1.9);
        texts.put("locale/my/detail/distance_480", "480 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_480", 1.883333);
        texts.put("locale/my/detail/distance_490", "490 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_490", 1.816667);
        texts.put("locale/my/detail/distance_50", "50 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_50", 1.416667);
        texts.put("locale/my/detail/distance_500", "500 မီတာ အကွာတွင်၊");
        // "distance_500" (1.35) is shorter than "distance_490" (1.816667). Values can drop sharply
        // between neighbouring keys.
        durations.put("locale/my/detail/distance_500", 1.35);
        texts.put("locale/my/detail/distance_550", "550 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_550", 1.85);
        texts.put("locale/my/detail/distance_60", "60 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_60", 1.458333);
        texts.put("locale/my/detail/distance_600", "600 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_600", 1.433333);
        texts.put("locale/my/detail/distance_650", "650 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_650", 1.825);
        texts.put("locale/my/detail/distance_70", "70 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_70", 1.45);
        texts.put("locale/my/detail/distance_700", "700 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_700", 1.466667);
        texts.put("locale/my/detail/distance_750", "750 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_750", 1.883333);
        texts.put("locale/my/detail/distance_80", "80 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_80", 1.4);
        texts.put("locale/my/detail/distance_800", "800 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_800", 1.483333);
        texts.put("locale/my/detail/distance_850", "850 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_850", 1.85);
        texts.put("locale/my/detail/distance_90", "90 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_90", 1.333333);
        texts.put("locale/my/detail/distance_900", "900 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_900", 1.408333);
        texts.put("locale/my/detail/distance_950", "950 မီတာ အကွာတွင်၊");
        durations.put("locale/my/detail/distance_950", 1.85);
        // "my" junctions cover 2 to 10, the same as "en", so "junction_1" returns null here too.
        // The digits in the text match the key.
        texts.put("locale/my/detail/junction_10", "လမ်းဆုံ နံပါတ် 10 တွင်၊");
        durations.put("locale/my/detail/junction_10", 1.408333);
        texts.put("locale/my/detail/junction_2", "လမ်းဆုံ နံပါတ် 2 တွင်၊");
        durations.put("locale/my/detail/junction_2", 1.291667);
        texts.put("locale/my/detail/junction_3", "လမ်းဆုံ နံပါတ် 3 တွင်၊");
        durations.put("locale/my/detail/junction_3", 1.366667);
        texts.put("locale/my/detail/junction_4", "လမ်းဆုံ နံပါတ် 4 တွင်၊");
        durations.put("locale/my/detail/junction_4", 1.291667);
        texts.put("locale/my/detail/junction_5", "လမ်းဆုံ နံပါတ် 5 တွင်၊");
        durations.put("locale/my/detail/junction_5", 1.358333);
        texts.put("locale/my/detail/junction_6", "လမ်းဆုံ နံပါတ် 6 တွင်၊");
        durations.put("locale/my/detail/junction_6", 1.383333);
        texts.put("locale/my/detail/junction_7", "လမ်းဆုံ နံပါတ် 7 တွင်၊");
        durations.put("locale/my/detail/junction_7", 1.4);
        texts.put("locale/my/detail/junction_8", "လမ်းဆုံ နံပါတ် 8 တွင်၊");
        durations.put("locale/my/detail/junction_8", 1.316667);
        texts.put("locale/my/detail/junction_9", "လမ်းဆုံ နံပါတ် 9 တွင်၊");
        durations.put("locale/my/detail/junction_9", 1.333333);
        // The "my" connector ends with a punctuation mark, while the "en" "then" has none. The
        // texts are stored exactly as they are, and the map does no trimming or normalizing.
        texts.put("locale/my/detail/then", "ထို့နောက်၊");
        durations.put("locale/my/detail/then", 0.558333);
        texts.put("locale/my/direction/approach_front", "ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။");
        durations.put("locale/my/direction/approach_front", 1.9);
        texts.put("locale/my/direction/approach_left", "ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။");
        durations.put("locale/my/direction/approach_left", 2.041667);
        texts.put("locale/my/direction/approach_right", "ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။");
        durations.put("locale/my/direction/approach_right", 2.05);
        texts.put("locale/my/direction/approach_unknown", "ခရီးဆုံးအနီးသို့ ရောက်ရှိနေပါပြီ။");
        durations.put("locale/my/direction/approach_unknown", 1.966667);
        // Like the "en" arrival_<side> keys, this stores the complete combined sentence as one
        // entry. Its duration (3.883333) is independent of "direction/approach_front" (1.9) and
        // "arrival_end" (2.783333), which sum to 4.683333.
        texts.put("locale/my/direction/arrival_front", "ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_front", 3.883333);
        texts.put("locale/my/direction/arrival_front_walk", "ခရီးဆုံးသည် ရှေ့တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_front_walk", 4.783333);
        texts.put("locale/my/direction/arrival_left", "ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_left", 4.05);
        texts.put("locale/my/direction/arrival_left_walk", "ခရီးဆုံးသည် ဘယ်ဘက်တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_left_walk", 5.0);
        texts.put("locale/my/direction/arrival_right", "ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_right", 4.083333);
        texts.put("locale/my/direction/arrival_right_walk", "ခရီးဆုံးသည် ညာဘက်တွင် ရှိပါသည်။ ကျန်ခရီးကို လမ်းလျှောက်သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/direction/arrival_right_walk", 4.683333);
        texts.put("locale/my/direction/confirm_heading", "ဦးတည်ရာ အတည်ပြုရန် ဘေးကင်းစွာ ရွေ့လျားပါ။");
        durations.put("locale/my/direction/confirm_heading", 2.775);
        // "my" exits cover 1 to 12, the same as "en". The digit in the text matches the key
        // number.
        texts.put("locale/my/direction/enter_1", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 1 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_1", 2.458333);
        texts.put("locale/my/direction/enter_10", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 10 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_10", 2.833333);
        texts.put("locale/my/direction/enter_11", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 11 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_11", 2.775);
        texts.put("locale/my/direction/enter_12", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 12 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_12", 2.841667);
        texts.put("locale/my/direction/enter_2", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 2 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_2", 2.566667);
        texts.put("locale/my/direction/enter_3", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 3 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_3", 2.783333);
        texts.put("locale/my/direction/enter_4", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 4 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_4", 2.633333);
        texts.put("locale/my/direction/enter_5", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 5 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_5", 2.741667);
        texts.put("locale/my/direction/enter_6", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 6 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_6", 2.616667);
        texts.put("locale/my/direction/enter_7", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 7 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_7", 2.591667);
        texts.put("locale/my/direction/enter_8", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 8 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_8", 2.608333);
        texts.put("locale/my/direction/enter_9", "အဝိုင်းပတ်သို့ဝင်ပြီး ထွက်ပေါက် နံပါတ် 9 မှ ထွက်ပါ။");
        durations.put("locale/my/direction/enter_9", 2.641667);
        texts.put("locale/my/direction/location_wait", "တည်နေရာ အချက်ပြ အားနည်းနေပါသည်။ လမ်းကို သတိထားပါ။");
        durations.put("locale/my/direction/location_wait", 3.266667);
        texts.put("locale/my/direction/start_uturn", "ခွင့်ပြုထားသောနေရာတွင် နောက်ပြန်လှည့်ပါ။");
        durations.put("locale/my/direction/start_uturn", 2.316667);
        texts.put("locale/my/driving/reminder", "လက်ရှိလမ်းအတိုင်း ဆက်သွားပါ။");
        durations.put("locale/my/driving/reminder", 1.633333);
        texts.put("locale/my/follow_route", "လမ်းညွှန်ထားသော လမ်းအတိုင်း မောင်းပါ။");
        durations.put("locale/my/follow_route", 1.933333);
        texts.put("locale/my/guidance/20_bend", "ရှေ့တွင် အကွေ့ချိုးကြီးရှိသည်။ အရှိန်လျှော့ပါ။");
        durations.put("locale/my/guidance/20_bend", 2.516667);
        texts.put("locale/my/guidance/20_bend_left", "လမ်းအတိုင်း ဘယ်ဘက်သို့ ကွေ့မောင်းပါ။");
        durations.put("locale/my/guidance/20_bend_left", 1.958333);
        texts.put("locale/my/guidance/20_bend_right", "လမ်းအတိုင်း ညာဘက်သို့ ကွေ့မောင်းပါ။");
        durations.put("locale/my/guidance/20_bend_right", 1.966667);
        texts.put("locale/my/guidance/20_bends", "ရှေ့တွင် အကွေ့ချိုးကြီးများ ဆက်တိုက်ရှိသည်။ အရှိန်လျှော့ပါ။");
        durations.put("locale/my/guidance/20_bends", 3.058333);
        texts.put("locale/my/guidance/20_corridor", "ဤလမ်းအတိုင်း ဆက်သွားရမည့် အကွာအဝေး၊");
        durations.put("locale/my/guidance/20_corridor", 2.225);
        texts.put("locale/my/guidance/20_enter", "အဝိုင်းပတ်သို့ ဝင်ပါ။");
        durations.put("locale/my/guidance/20_enter", 1.283333);
        texts.put("locale/my/guidance/20_exit", "အဝိုင်းပတ်မှ ထွက်ပါ။");
        durations.put("locale/my/guidance/20_exit", 1.283333);
        texts.put("locale/my/guidance/20_fork_left", "လမ်းခွဲတွင် ဘယ်ဘက်လမ်းကို ရွေးပါ။");
        durations.put("locale/my/guidance/20_fork_left", 2.133333);
        texts.put("locale/my/guidance/20_fork_right", "လမ်းခွဲတွင် ညာဘက်လမ်းကို ရွေးပါ။");
        durations.put("locale/my/guidance/20_fork_right", 2.183333);
        texts.put("locale/my/guidance/20_junction_straight", "လမ်းဆုံကို တည့်တည့် ဖြတ်မောင်းပါ။");
        durations.put("locale/my/guidance/20_junction_straight", 1.75);
        texts.put("locale/my/guidance/20_keep_left", "ဘယ်ဘက်သို့ ကပ်မောင်းပါ။");
        durations.put("locale/my/guidance/20_keep_left", 1.25);
        texts.put("locale/my/guidance/20_keep_right", "ညာဘက်သို့ ကပ်မောင်းပါ။");
        durations.put("locale/my/guidance/20_keep_right", 1.358333);
        texts.put("locale/my/guidance/20_left", "ဘယ်ဘက် ကွေ့ပါ။");
        durations.put("locale/my/guidance/20_left", 0.908333);
        // The Burmese unit word and its duration (0.625) belong to this locale.
        // "guidance/20_meters" exists in both locales under the same suffix.
        texts.put("locale/my/guidance/20_meters", "မီတာ");
        durations.put("locale/my/guidance/20_meters", 0.625);
        texts.put("locale/my/guidance/20_rear_left", "ဘယ်ဘက် နောက်သို့ ချိုးကွေ့ပါ။");
        durations.put("locale/my/guidance/20_rear_left", 1.65);
        texts.put("locale/my/guidance/20_rear_right", "ညာဘက် နောက်သို့ ချိုးကွေ့ပါ။");
        durations.put("locale/my/guidance/20_rear_right", 1.683333);
        texts.put("locale/my/guidance/20_right", "ညာဘက် ကွေ့ပါ။");
        durations.put("locale/my/guidance/20_right", 1.0);
        texts.put("locale/my/guidance/20_straight", "တည့်တည့် မောင်းပါ။");
        durations.put("locale/my/guidance/20_straight", 0.958333);
        texts.put("locale/my/guidance/20_uturn", "နောက်ပြန် လှည့်ပါ။");
        durations.put("locale/my/guidance/20_uturn", 1.05);
        texts.put("locale/my/join_start", "လမ်းကြောင်း စတင်ရာနေရာသို့ သွားပါ။");
        durations.put("locale/my/join_start", 2.225);
        texts.put("locale/my/junction/reminder", "ဤလမ်းအတိုင်း ဆက်မောင်းပါ။");
        durations.put("locale/my/junction/reminder", 1.541667);
        // "my" number texts are written in Burmese script rather than as digits. This differs from
        // "en", where "num_0" holds "0", although both locales use the same keys from "num_0" to
        // "num_99".
        texts.put("locale/my/num_0", "သုည");
        durations.put("locale/my/num_0", 0.525);
        texts.put("locale/my/num_1", "တစ်");
        // At 0.175 this is the smallest duration in the map. "num_2" is 0.316667, so single-digit
        // values in this locale vary by almost a factor of two.
        durations.put("locale/my/num_1", 0.175);
        texts.put("locale/my/num_10", "ဆယ်");
        durations.put("locale/my/num_10", 0.425);
        texts.put("locale/my/num_11", "ဆယ့်တစ်");
        durations.put("locale/my/num_11", 0.491667);
        texts.put("locale/my/num_12", "ဆယ့်နှစ်");
        durations.put("locale/my/num_12", 0.483333);
        texts.put("locale/my/num_13", "ဆယ့်သုံး");
        durations.put("locale/my/num_13", 0.6);
        texts.put("locale/my/num_14", "ဆယ့်လေး");
        durations.put("locale/my/num_14", 0.608333);
        texts.put("locale/my/num_15", "ဆယ့်ငါး");
        durations.put("locale/my/num_15", 0.691667);
        texts.put("locale/my/num_16", "ဆယ့်ခြောက်");
        durations.put("locale/my/num_16", 0.516667);
        texts.put("locale/my/num_17", "ဆယ့်ခုနှစ်");
        durations.put("locale/my/num_17", 0.641667);
        texts.put("locale/my/num_18", "ဆယ့်ရှစ်");
        durations.put("locale/my/num_18", 0.491667);
        texts.put("locale/my/num_19", "ဆယ့်ကိုး");
        durations.put("locale/my/num_19", 0.65);
        texts.put("locale/my/num_2", "နှစ်");
        durations.put("locale/my/num_2", 0.316667);
        texts.put("locale/my/num_20", "နှစ်ဆယ်");
        durations.put("locale/my/num_20", 0.5);
        texts.put("locale/my/num_21", "နှစ်ဆယ်တစ်");
        durations.put("locale/my/num_21", 0.675);
        texts.put("locale/my/num_22", "နှစ်ဆယ်နှစ်");
        durations.put("locale/my/num_22", 0.608333);
        texts.put("locale/my/num_23", "နှစ်ဆယ်သုံး");
        durations.put("locale/my/num_23", 0.683333);
        texts.put("locale/my/num_24", "နှစ်ဆယ်လေး");
        durations.put("locale/my/num_24", 0.758333);
        texts.put("locale/my/num_25", "နှစ်ဆယ်ငါး");
        durations.put("locale/my/num_25", 0.666667);
        texts.put("locale/my/num_26", "နှစ်ဆယ်ခြောက်");
        durations.put("locale/my/num_26", 0.608333);
        texts.put("locale/my/num_27", "နှစ်ဆယ်ခုနှစ်");
        durations.put("locale/my/num_27", 0.741667);
        texts.put("locale/my/num_28", "နှစ်ဆယ်ရှစ်");
        durations.put("locale/my/num_28", 0.641667);
        texts.put("locale/my/num_29", "နှစ်ဆယ်ကိုး");
        durations.put("locale/my/num_29", 0.725);
        texts.put("locale/my/num_3", "သုံး");
        durations.put("locale/my/num_3", 0.341667);
        texts.put("locale/my/num_30", "သုံးဆယ်");
        durations.put("locale/my/num_30", 0.55);
        texts.put("locale/my/num_31", "သုံးဆယ်တစ်");
        durations.put("locale/my/num_31", 0.616667);
        texts.put("locale/my/num_32", "သုံးဆယ်နှစ်");
        durations.put("locale/my/num_32", 0.616667);
        texts.put("locale/my/num_33", "သုံးဆယ်သုံး");
        durations.put("locale/my/num_33", 0.733333);
        texts.put("locale/my/num_34", "သုံးဆယ်လေး");
        durations.put("locale/my/num_34", 0.758333);
        texts.put("locale/my/num_35", "သုံးဆယ်ငါး");
        durations.put("locale/my/num_35", 0.825);
        texts.put("locale/my/num_36", "သုံးဆယ်ခြောက်");
        durations.put("locale/my/num_36", 0.65);
        texts.put("locale/my/num_37", "သုံးဆယ်ခုနှစ်");
        durations.put("locale/my/num_37", 0.8);
        texts.put("locale/my/num_38", "သုံးဆယ်ရှစ်");
        durations.put("locale/my/num_38", 0.675);
        texts.put("locale/my/num_39", "သုံးဆယ်ကိုး");
        durations.put("locale/my/num_39", 0.8);
        texts.put("locale/my/num_4", "လေး");
        durations.put("locale/my/num_4", 0.391667);
        texts.put("locale/my/num_40", "လေးဆယ်");
        durations.put("locale/my/num_40", 0.491667);
        texts.put("locale/my/num_41", "လေးဆယ်တစ်");
        durations.put("locale/my/num_41", 0.566667);
        texts.put("locale/my/num_42", "လေးဆယ်နှစ်");
        durations.put("locale/my/num_42", 0.591667);
        texts.put("locale/my/num_43", "လေးဆယ်သုံး");
        durations.put("locale/my/num_43", 0.708333);
        texts.put("locale/my/num_44", "လေးဆယ်လေး");
        durations.put("locale/my/num_44", 0.758333);
        texts.put("locale/my/num_45", "လေးဆယ်ငါး");
        durations.put("locale/my/num_45", 0.808333);
        texts.put("locale/my/num_46", "လေးဆယ်ခြောက်");
        durations.put("locale/my/num_46", 0.666667);
        texts.put("locale/my/num_47", "လေးဆယ်ခုနှစ်");
        durations.put("locale/my/num_47", 0.825);
        texts.put("locale/my/num_48", "လေးဆယ်ရှစ်");
        durations.put("locale/my/num_48", 0.658333);
        texts.put("locale/my/num_49", "လေးဆယ်ကိုး");
        durations.put("locale/my/num_49", 0.65);
        texts.put("locale/my/num_5", "ငါး");
        durations.put("locale/my/num_5", 0.441667);
        texts.put("locale/my/num_50", "ငါးဆယ်");
        durations.put("locale/my/num_50", 0.633333);
        texts.put("locale/my/num_51", "ငါးဆယ်တစ်");
        durations.put("locale/my/num_51", 0.616667);
        texts.put("locale/my/num_52", "ငါးဆယ်နှစ်");
        durations.put("locale/my/num_52", 0.625);
        texts.put("locale/my/num_53", "ငါးဆယ်သုံး");
        durations.put("locale/my/num_53", 0.775);
        texts.put("locale/my/num_54", "ငါးဆယ်လေး");
        durations.put("locale/my/num_54", 0.791667);
        texts.put("locale/my/num_55", "ငါးဆယ်ငါး");
        durations.put("locale/my/num_55", 0.8);
        texts.put("locale/my/num_56", "ငါးဆယ်ခြောက်");
        durations.put("locale/my/num_56", 0.7);
        texts.put("locale/my/num_57", "ငါးဆယ်ခုနှစ်");
        durations.put("locale/my/num_57", 0.875);
        texts.put("locale/my/num_58", "ငါးဆယ်ရှစ်");
        durations.put("locale/my/num_58", 0.733333);
        texts.put("locale/my/num_59", "ငါးဆယ်ကိုး");
        durations.put("locale/my/num_59", 0.791667);
        texts.put("locale/my/num_6", "ခြောက်");
        durations.put("locale/my/num_6", 0.35);
        texts.put("locale/my/num_60", "ခြောက်ဆယ်");
        durations.put("locale/my/num_60", 0.583333);
        texts.put("locale/my/num_61", "ခြောက်ဆယ်တစ်");
        durations.put("locale/my/num_61", 0.633333);
        texts.put("locale/my/num_62", "ခြောက်ဆယ်နှစ်");
        durations.put("locale/my/num_62", 0.616667);
        texts.put("locale/my/num_63", "ခြောက်ဆယ်သုံး");
        durations.put("locale/my/num_63", 0.75);
        texts.put("locale/my/num_64", "ခြောက်ဆယ်လေး");
        durations.put("locale/my/num_64", 0.766667);
        texts.put("locale/my/num_65", "ခြောက်ဆယ်ငါး");
        durations.put("locale/my/num_65", 0.833333);
        texts.put("locale/my/num_66", "ခြောက်ဆယ်ခြောက်");
        durations.put("locale/my/num_66", 0.683333);
        texts.put("locale/my/num_67", "ခြောက်ဆယ်ခုနှစ်");
        durations.put("locale/my/num_67", 0.825);
        texts.put("locale/my/num_68", "ခြောက်ဆယ်ရှစ်");
        durations.put("locale/my/num_68", 0.675);
        texts.put("locale/my/num_69", "ခြောက်ဆယ်ကိုး");
        durations.put("locale/my/num_69", 0.858333);
        texts.put("locale/my/num_7", "ခုနှစ်");
        durations.put("locale/my/num_7", 0.416667);
        texts.put("locale/my/num_70", "ခုနှစ်ဆယ်");
        durations.put("locale/my/num_70", 0.666667);
        texts.put("locale/my/num_71", "ခုနှစ်ဆယ်တစ်");
        durations.put("locale/my/num_71", 0.758333);
        texts.put("locale/my/num_72", "ခုနှစ်ဆယ်နှစ်");
        durations.put("locale/my/num_72", 0.716667);
        texts.put("locale/my/num_73", "ခုနှစ်ဆယ်သုံး");
        durations.put("locale/my/num_73", 0.925);
        texts.put("locale/my/num_74", "ခုနှစ်ဆယ်လေး");
        durations.put("locale/my/num_74", 0.966667);
        texts.put("locale/my/num_75", "ခုနှစ်ဆယ်ငါး");
        durations.put("locale/my/num_75", 0.983333);
        texts.put("locale/my/num_76", "ခုနှစ်ဆယ်ခြောက်");
        durations.put("locale/my/num_76", 0.816667);
        texts.put("locale/my/num_77", "ခုနှစ်ဆယ်ခုနှစ်");
        // Stored as 1.0, a Double, like the other whole-number literals in the map.
        durations.put("locale/my/num_77", 1.0);
        texts.put("locale/my/num_78", "ခုနှစ်ဆယ်ရှစ်");
        durations.put("locale/my/num_78", 0.816667);
        texts.put("locale/my/num_79", "ခုနှစ်ဆယ်ကိုး");
        durations.put("locale/my/num_79", 0.925);
        texts.put("locale/my/num_8", "ရှစ်");
        durations.put("locale/my/num_8", 0.35);
        texts.put("locale/my/num_80", "ရှစ်ဆယ်");
        durations.put("locale/my/num_80", 0.583333);
        texts.put("locale/my/num_81", "ရှစ်ဆယ်တစ်");
        durations.put("locale/my/num_81", 0.608333);
        texts.put("locale/my/num_82", "ရှစ်ဆယ်နှစ်");
        durations.put("locale/my/num_82", 0.625);
        texts.put("locale/my/num_83", "ရှစ်ဆယ်သုံး");
        durations.put("locale/my/num_83", 0.758333);
        texts.put("locale/my/num_84", "ရှစ်ဆယ်လေး");
        durations.put("locale/my/num_84", 0.8);
        texts.put("locale/my/num_85", "ရှစ်ဆယ်ငါး");
        durations.put("locale/my/num_85", 0.75);
        texts.put("locale/my/num_86", "ရှစ်ဆယ်ခြောက်");
        durations.put("locale/my/num_86", 0.691667);
        texts.put("locale/my/num_87", "ရှစ်ဆယ်ခုနှစ်");
        durations.put("locale/my/num_87", 0.866667);
        texts.put("locale/my/num_88", "ရှစ်ဆယ်ရှစ်");
        durations.put("locale/my/num_88", 0.725);
        texts.put("locale/my/num_89", "ရှစ်ဆယ်ကိုး");
        durations.put("locale/my/num_89", 0.808333);
        texts.put("locale/my/num_9", "ကိုး");
        durations.put("locale/my/num_9", 0.366667);
        texts.put("locale/my/num_90", "ကိုးဆယ်");
        durations.put("locale/my/num_90", 0.566667);
        texts.put("locale/my/num_91", "ကိုးဆယ်တစ်");
        durations.put("locale/my/num_91", 0.583333);
        texts.put("locale/my/num_92", "ကိုးဆယ်နှစ်");
        durations.put("locale/my/num_92", 0.625);
        texts.put("locale/my/num_93", "ကိုးဆယ်သုံး");
        durations.put("locale/my/num_93", 0.741667);
        texts.put("locale/my/num_94", "ကိုးဆယ်လေး");
        durations.put("locale/my/num_94", 0.783333);
        texts.put("locale/my/num_95", "ကိုးဆယ်ငါး");
        durations.put("locale/my/num_95", 0.708333);
        texts.put("locale/my/num_96", "ကိုးဆယ်ခြောက်");
        durations.put("locale/my/num_96", 0.658333);
        texts.put("locale/my/num_97", "ကိုးဆယ်ခုနှစ်");
        durations.put("locale/my/num_97", 0.808333);
        texts.put("locale/my/num_98", "ကိုးဆယ်ရှစ်");
        durations.put("locale/my/num_98", 0.666667);
        texts.put("locale/my/num_99", "ကိုးဆယ်ကိုး");
        durations.put("locale/my/num_99", 0.825);
        // As in "en", there is no "num_100" key. Hundreds, thousands and the decimal separator
        // exist only as these separate word entries.
        texts.put("locale/my/num_hundred", "ရာ");
        durations.put("locale/my/num_hundred", 0.383333);
        texts.put("locale/my/num_point", "ဒသမ");
        durations.put("locale/my/num_point", 0.491667);
        texts.put("locale/my/num_thousand", "ထောင်");
        durations.put("locale/my/num_thousand", 0.4);
        // "phrases/begin" and "walking/start" share both text and duration (1.491667) in "my",
        // mirroring the duplicated pair in "en". They are still two independent map entries.
        texts.put("locale/my/phrases/begin", "လမ်းညွှန်မှု စတင်ပါပြီ။");
        durations.put("locale/my/phrases/begin", 1.491667);
        texts.put("locale/my/phrases/duration_intro", "ခန့်မှန်း ခရီးကြာချိန်၊");
        durations.put("locale/my/phrases/duration_intro", 1.191667);
        texts.put("locale/my/phrases/kilometers", "ကီလိုမီတာ");
        durations.put("locale/my/phrases/kilometers", 0.875);
        texts.put("locale/my/phrases/total", "စုစုပေါင်း ခရီးအကွာအဝေး၊");
        durations.put("locale/my/phrases/total", 1.516667);
        // Top-level, like "locale/en/reroute_once". The walking version is the separate key
        // "locale/my/walking/reroute", with 2.258333.
        texts.put("locale/my/reroute_once", "လမ်းကြောင်း ပြန်လည်ပြင်ဆင်ပြီးပါပြီ။");
        durations.put("locale/my/reroute_once", 1.891667);
        texts.put("locale/my/route_ready", "လမ်းကြောင်း အဆင်သင့်ဖြစ်ပါပြီ။");
        durations.put("locale/my/route_ready", 1.625);
        texts.put("locale/my/start_hours", "နာရီ");
        durations.put("locale/my/start_hours", 0.591667);
        texts.put("locale/my/start_minutes", "မိနစ်");
        durations.put("locale/my/start_minutes", 0.5);
        // "traffic" has the same two keys as in "en": closure and construction. This duration
        // (3.391667) is shorter than the "en" closure value of 5.29.
        texts.put("locale/my/traffic/closure", "ရှေ့လမ်း ပိတ်ထားသည်။ မဝင်ပါနှင့်။ အခြားလမ်းကြောင်း ရှာနေပါသည်။");
        durations.put("locale/my/traffic/closure", 3.391667);
        texts.put("locale/my/traffic/construction", "ရှေ့တွင် လမ်းပြုပြင်နေသည်။ သတိထား မောင်းပါ။");
        durations.put("locale/my/traffic/construction", 2.616667);
        texts.put("locale/my/voice_on", "အသံလမ်းညွှန်မှု ဖွင့်ထားပါပြီ။");
        durations.put("locale/my/voice_on", 1.8);
        // The "my" walking block repeats the "en" walking suffixes in the same order: arrival,
        // corridor, follow, left, location_wait, reminder, reroute, right, start, straight and
        // uturn.
        texts.put("locale/my/walking/arrival", "ခရီးဆုံးသို့ ရောက်ပါပြီ။ လမ်းလျှောက် လမ်းညွှန်မှု ပြီးဆုံးပါပြီ။");
        durations.put("locale/my/walking/arrival", 3.191667);
        texts.put("locale/my/walking/corridor", "ဤလမ်းအတိုင်း ဆက်လျှောက်ရမည့် အကွာအဝေး၊");
        durations.put("locale/my/walking/corridor", 2.258333);
        texts.put("locale/my/walking/follow", "လမ်းညွှန်ထားသော လမ်းအတိုင်း လမ်းလျှောက်ပါ။");
        durations.put("locale/my/walking/follow", 2.275);
        texts.put("locale/my/walking/left", "ရှေ့တွင် ဘယ်ဘက် ကွေ့ပါ။");
        durations.put("locale/my/walking/left", 1.516667);
        texts.put("locale/my/walking/location_wait", "တည်နေရာ အချက်ပြ အားနည်းနေပါသည်။ ပတ်ဝန်းကျင်ကို သတိထားပါ။");
        durations.put("locale/my/walking/location_wait", 3.575);
        texts.put("locale/my/walking/reminder", "လက်ရှိလမ်းအတိုင်း ဆက်လျှောက်ပါ။");
        durations.put("locale/my/walking/reminder", 1.7);
        texts.put("locale/my/walking/reroute", "လမ်းလျှောက် လမ်းကြောင်း ပြန်လည်ပြင်ဆင်ပြီးပါပြီ။");
        durations.put("locale/my/walking/reroute", 2.258333);
        texts.put("locale/my/walking/right", "ရှေ့တွင် ညာဘက် ကွေ့ပါ။");
        durations.put("locale/my/walking/right", 1.483333);
        // Same text and value (1.491667) as "phrases/begin". Editing either entry leaves the other
        // unchanged.
        texts.put("locale/my/walking/start", "လမ်းညွှန်မှု စတင်ပါပြီ။");
        durations.put("locale/my/walking/start", 1.491667);
        // Unlike "en", this differs from "locale/my/guidance/20_junction_straight" in both text
        // and duration (1.691667 against 1.75). A lookup under one key cannot stand in for the
        // other.
        texts.put("locale/my/walking/straight", "လမ်းဆုံကို တည့်တည့် ဖြတ်သွားပါ။");
        durations.put("locale/my/walking/straight", 1.691667);
        // Last entry. When it has been stored, class initialization finishes, and both maps hold
        // the full, matching key set before any reader sees the class.
        texts.put("locale/my/walking/uturn", "နောက်ပြန်လှည့်ပြီး လမ်းကြောင်းအတိုင်း လမ်းလျှောက်ပါ။");
        durations.put("locale/my/walking/uturn", 2.408333);
    }
}

package cn.zalleno.mapsdk.internal;

/** Speech-time estimates for the prompt planner. */
public final class SpeechTiming {
    private SpeechTiming() {
    }

    /**
     * Seconds spent speaking text before its chained "，随后…" part, or the whole text when it has
     * none: the turn itself must be heard before the car reaches it.
     */
    public static double durationBeforeFollowing(String text, String language) {
        int follow = text == null ? -1 : text.indexOf("，随后");
        return MapUtils.spokenDuration(follow < 0 ? text : text.substring(0, follow), language);
    }
}

/*
 * Estimates how far before a maneuver a spoken prompt should start, and matches a known distance
 * to the closest announceable distance step. Both methods use a location fix's speed, age and
 * smoothing, and get speech lengths from GeoMath.spokenDuration. matchTableIndex reads those
 * lengths from the shared static cache, which DistanceTableFunction fills.
 */
package cn.zalleno.mapsdk.internal;

import java.util.concurrent.ConcurrentHashMap;

public abstract class DistanceEstimator {
    /**
     * Maps "label|voiceText" keys to double[1001] duration tables indexed by meters;
     * computeIfAbsent builds each table once per key.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static double estimateDistance(LocationFix fix, boolean noTTS, String voiceText) {
        double speedKmh = Math.min(55.0, Math.max(0.0, fix.speedMps));
        double speedMs2 = noTTS ? 3.0 : 10.0;
        if (!noTTS
                && (voiceText.contains("环岛")
                || voiceText.contains("掉头")
                || voiceText.contains("后方"))) {
            speedMs2 += 3.0;
        }
        // Accuracy margin: half the reported accuracy, held between 3 and 20 m.
        double v = Math.max(3.0, Math.min(20.0, fix.accuracyMeters * 0.5));
        double distance;
        if (noTTS) {
            distance = 25.0;
        } else {
            distance = 80.0;
        }
        // Three refinement passes: the current guess sets the announced number, the spoken length
        // of that number changes the time needed, and that time gives the next guess.
        for (int k = 0; k < 3; ++k) {
            double elapsed = fix.ageSeconds + fix.smoothing;
            double preSpeedMs = Math.max(10.0, distance - elapsed * speedKmh);
            String chunk = "前方"
                    + GeoMath.roundSearchRadius(preSpeedMs)
                    + "米，" + voiceText;
            double predElapsed = GeoMath.spokenDuration(chunk, fix.label);
            double turnWaitS = speedMs2 + Math.max(0.0, fix.ageSeconds) + fix.smoothing
                    + predElapsed;
            // For example, a speed of 10, a wait of 6 s and a margin of 5 give 6*10+5 = 65 as the
            // next guess.
            distance = turnWaitS * speedKmh + v;
        }
        // Final bounds are 15 to 200 without TTS and 50 to 200 with it; a result of 45 becomes 50
        // when TTS is on.
        if (noTTS) {
            distance = Math.max(15.0, Math.min(200.0, distance));
        } else {
            distance = Math.max(50.0, Math.min(200.0, distance));
        }
        return distance;
    }

    public static int matchTableIndex(double knownDistance, LocationFix fix, String voiceText) {
        double elapsedS = Math.max(0.0, fix.ageSeconds) + fix.smoothing;
        double speedMs = fix.speedMps;
        double prevTargetDistance = knownDistance - elapsedS * speedMs;
        String cacheKey = fix.label + "|" + voiceText;
        double[] distances = (double[]) cache.computeIfAbsent(cacheKey,
                new DistanceTableFunction(voiceText, fix.label));
        double bestError = Double.POSITIVE_INFINITY;
        int bestIndex = 10;
        int cur = 10;
        // Visits the same steps as DistanceTableFunction (10, 15, 20, 25, 30, 40 … 500, 550 …
        // 1000), so every slot read has been filled; the strict less-than keeps the smaller step
        // on a tie.
        while (cur <= 1000) {
            double stepDuration = distances[cur];
            // Distance left once the prompt for this step has been spoken; the best step is the
            // one whose number is closest to it.
            double nextSpeedMs = prevTargetDistance - speedMs * stepDuration;
            double nextPredDistance = Math.max(0.0, nextSpeedMs);
            double error = Math.abs(cur - nextPredDistance);
            if (error < bestError) {
                bestError = error;
                bestIndex = cur;
            }
            if (cur < 25) {
                cur += 5;
                continue;
            }
            if (cur == 25) {
                cur = 30;
                continue;
            }
            if (cur < 500) {
                cur += 10;
                continue;
            }
            cur += 50;
        }
        return bestIndex;
    }
}

/*
 * Builds the table of speech durations that DistanceEstimator uses: for each announceable distance
 * step it times a prompt made of routeName plus a distance phrase, passing sourceKey to
 * GeoMath.spokenDuration.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Function;

public final class DistanceTableFunction implements Function {
    public final String routeName;
    public final String sourceKey;

    public DistanceTableFunction(String routeName, String sourceKey) {
        this.routeName = routeName;
        this.sourceKey = sourceKey;
    }

    @Override
    public Object apply(Object object) {
        int meters = 10;
        // The table is indexed directly by meters, so only the step slots get values and all
        // others stay 0; the argument to apply is ignored.
        double[] durations = new double[1001];

        // 5 m steps up to 30 m, 10 m steps up to 500 m, 50 m steps beyond.
        while (meters <= 1000) {
            durations[meters] = GeoMath.spokenDuration(this.routeName + "前方" + meters + "米，左转", sourceKey);
            if (meters < 25) {
                meters += 5;
                continue;
            }
            if (meters == 25) {
                meters = 30;
                continue;
            }
            if (meters < 500) {
                meters += 10;
                continue;
            }
            meters += 50;
        }
        return durations;
    }
}

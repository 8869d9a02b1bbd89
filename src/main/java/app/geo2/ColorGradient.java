/*
 * Pairs colours with stop positions for HeatmapTileProvider, which walks fractions to find the two
 * colours around a value.
 */
package app.geo2;

import java.util.ArrayList;

public final class ColorGradient {
    public final int[] colors;
    public final float[] fractions;

    public ColorGradient(int startColor, int endColor) {
        colors = new int[]{ startColor, endColor };
        fractions = new float[]{ 0, 1 };
    }

    public ColorGradient(int startColor, int middleColor, int endColor) {
        colors = new int[]{ startColor, middleColor, endColor };
        fractions = new float[]{ 0, .5f, 1 };
    }

    /**
     * Nothing is checked here: each element is unboxed by cast, so a non-Integer or non-Float
     * element throws ClassCastException, and fractionList needs at least as many entries as
     * colorList.
     */
    public ColorGradient(ArrayList colorList, ArrayList fractionList) {
        int size = colorList.size();
        colors = new int[size];
        fractions = new float[size];
        for (int i = 0; i < size; ++i) {
            colors[i] = (int)colorList.get(i);
            fractions[i] = (float)fractionList.get(i);
        }
    }

    /**
     * Stops must rise strictly within 0–1, so {0, .5f, 1} passes and {0, .5f, .5f} fails. Both
     * arrays are cloned, so later edits by the caller leave this gradient unchanged.
     */
    public ColorGradient(int[] colors, float[] fractions) {
        if (colors.length < 2 || colors.length != fractions.length) throw new IllegalArgumentException("Matching gradient arrays required");
        for (int i = 0; i < fractions.length; i++) {
            float f = fractions[i];
            if (Float.isInfinite(f) || Float.isNaN(f) || f < 0 || f > 1 || (i > 0 && f <= fractions[i - 1])) throw new IllegalArgumentException("Gradient stops must increase within 0–1");
        }
        this.colors = colors.clone();
        this.fractions = fractions.clone();
    }
}

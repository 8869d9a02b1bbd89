package cn.zalleno.mapsdk.internal;

/**
 * A spoken walking checkpoint: the index of the cue it stands for, its distance along the path,
 * the rounded distance the text announces, and the text.
 */
public final class TurnCue {
    public final int id;
    public final double distance;
    public final double tolerance;
    public final String text;

    public TurnCue(int id, double distance, double tolerance, String text) {
        this.id = id;
        this.distance = distance;
        this.tolerance = tolerance;
        this.text = text;
    }
}

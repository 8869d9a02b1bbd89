package app.guidance;

/** A walking cue: a unique id, the text to speak, and the path point where it applies. */
public final class GuidanceStep {
    public final String id;
    public final String instruction;
    public final int pointIndex;

    public GuidanceStep(String id, String instruction, int pointIndex) {
        this.id = id;
        this.instruction = instruction;
        this.pointIndex = pointIndex;
    }
}

package cn.zalleno.mapsdk.api;

/** Road survey events; every method has an empty default. */
public interface ZallenoSurveyListener {
    default void onSurveyStarted(long startedAtMillis) {}
    default void onSampleAccepted(int sampleCount, double distanceMeters) {}
    default void onSampleRejected(String reason) {}
    default void onSurveyFinished(ZallenoSurveyTrack track) {}
}

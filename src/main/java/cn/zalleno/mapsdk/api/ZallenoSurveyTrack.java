package cn.zalleno.mapsdk.api;

/** A finished road survey, handed to ZallenoSurveyListener.onSurveyFinished. */
public final class ZallenoSurveyTrack {
}

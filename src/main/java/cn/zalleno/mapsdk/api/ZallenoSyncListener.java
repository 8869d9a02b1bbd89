package cn.zalleno.mapsdk.api;

/** Map package sync events; every method has an empty default. */
public interface ZallenoSyncListener {
    default void onSyncStarted() {}
    default void onSyncCompleted(ZallenoMapPackageResult result) {}
    default void onSyncFailed(String message, boolean retryable) {}
}

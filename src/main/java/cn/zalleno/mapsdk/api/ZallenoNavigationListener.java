package cn.zalleno.mapsdk.api;

/** Navigation events; every method has an empty default, so a listener overrides only what it needs. */
public interface ZallenoNavigationListener {
    default void onRouteReady(ZallenoRoute route) {}
    default void onProgress(ZallenoNavigationProgress progress) {}
    default void onProgress(ZallenoLatLng location, double remainingMeters, String instruction) {}
    default void onRerouting() {}
    default void onArrival() {}
    default void onError(int code, String message) {}
    default void onNavigationStateChanged(boolean navigating) {}
}

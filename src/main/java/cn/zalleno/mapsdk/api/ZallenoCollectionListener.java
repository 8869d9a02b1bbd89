package cn.zalleno.mapsdk.api;

/** Collection events; every method has an empty default. */
public interface ZallenoCollectionListener {
    /** The label of the host's building action, or null for none. */
    default String buildingActionLabel() { return null; }
    default void onBuildingAction(long buildingId) {}
    default void onCollectionError(String message) {}
    default void onCoordinateCollected(ZallenoLatLng point) {}
    default void onPoiSaved(ZallenoPoi poi) {}
    default void onRoadSaved(ZallenoRoad road) {}
}

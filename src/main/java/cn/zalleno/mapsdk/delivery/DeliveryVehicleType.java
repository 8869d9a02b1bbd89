package cn.zalleno.mapsdk.delivery;

/** The vehicle a delivery is navigated for; only CAR is served. */
public enum DeliveryVehicleType {
    CAR
}

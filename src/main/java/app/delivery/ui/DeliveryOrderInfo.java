package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;

/**
 * Fields of a delivery order: SDK point, vehicle type and text details.
 */
public final class DeliveryOrderInfo {
    /**
     * Fields start null and urgent starts false until a caller assigns them.
     */
    public DeliveryPoint point;
    public String name;
    public String address;
    public String contact;
    public DeliveryVehicleType vehicleType;
    public String notes;
    /** Urgent order flag. */
    public boolean urgent;
}

/*
 * Validates and freezes the navigation settings of one delivery, read from a DeliveryOrderInfo
 * that builder() starts with a default language and destination name. Language tags are resolved
 * at construction and revision is always 0 here, so sameTask compares the ID, the vehicle type and
 * the exact destination.
 */
package cn.zalleno.mapsdk.delivery;

import app.delivery.ui.DeliveryOrderInfo;

import app.storage.NavInstructions;

import java.util.Objects;

import java.io.Serializable;

public final class DeliveryNaviParams implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String language;
    public final String voiceLanguage;
    public final String taskId;
    public final long revision;
    public final DeliveryPoint destination;
    public final DeliveryVehicleType vehicleType;
    public final String destinationName;
    public final boolean voiceEnabled;
    public final boolean recordJourney;

    private DeliveryNaviParams(DeliveryOrderInfo info){
        language = NavInstructions.resolveLanguage(info.name);
        // With a null address the voice tag is resolved from the name, so it matches language.
        voiceLanguage = NavInstructions.resolveLanguage(info.address == null ? info.name : info.address);
        taskId = Objects.requireNonNull(info.contact, "taskId");
        // Blank or whitespace-only IDs and IDs over 160 characters are rejected.
        if(taskId.trim().isEmpty() || taskId.length() > 160) throw new IllegalArgumentException("Invalid task ID or revision");
        revision = 0L;
        destination = Objects.requireNonNull(info.point, "destination");
        vehicleType = Objects.requireNonNull(info.vehicleType, "vehicleType");
        destinationName = info.notes;
        if(destinationName == null || destinationName.trim().isEmpty() || destinationName.length() > 160) throw new IllegalArgumentException("Invalid destination name");
        voiceEnabled = true;
        recordJourney = info.urgent;
    }

    public DeliveryNaviParams(DeliveryOrderInfo info, int ignored) {
        this(info);
    }

    public boolean sameTask(DeliveryNaviParams other) {
        // Coordinates are compared with exact double equality; destination name, languages and
        // flags are not compared.
        return other != null && taskId.equals(other.taskId) && revision == other.revision && vehicleType == other.vehicleType
                && destination.latitude == other.destination.latitude && destination.longitude == other.destination.longitude;
    }

    public static DeliveryOrderInfo builder() {
        DeliveryOrderInfo info = new DeliveryOrderInfo();
        // Contact, point and vehicleType are not set here and must be filled in before
        // construction, which rejects them if null.
        info.name = "zh-CN"; info.address = null; info.notes = "目的地";
        return info;
    }

    public String getEffectiveVoiceLanguage() { return NavInstructions.resolveLanguage(voiceLanguage); }
}

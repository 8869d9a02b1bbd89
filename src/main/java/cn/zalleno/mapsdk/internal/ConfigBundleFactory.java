/*
 * Copies a ZallenoMapConfig into an Android Bundle under fixed string keys, storing enums by name,
 * flags as booleans and the initial center as two doubles; the config and its initial center must
 * be non-null or a NullPointerException is thrown.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Bundle;

import cn.zalleno.mapsdk.api.ZallenoMapConfig;

public abstract class ConfigBundleFactory {

    public static Bundle toBundle(ZallenoMapConfig c) {
        Bundle b = new Bundle();
        // name() stores the enum constant's identifier, so renaming a constant changes the stored
        // string.
        b.putString("coordinateSystem", c.getCoordinateSystem().name());
        b.putBoolean("controls", c.hasBuiltInControls());
        b.putBoolean("hostControlsMapChrome", c.hostControlsMapChrome());
        b.putBoolean("silentOfflinePreparation", c.isSilentOfflinePreparation());
        b.putBoolean("offlineMap", c.isOfflineMapEnabled());
        b.putString("language", c.getLanguage());
        b.putString("voiceLanguage", c.getVoiceLanguage());
        // Latitude and longitude are stored as separate doubles because the center object itself
        // is not put into the Bundle.
        b.putDouble("latitude", c.getInitialCenter().getLatitude());
        b.putDouble("longitude", c.getInitialCenter().getLongitude());
        b.putDouble("zoom", c.getInitialZoom());
        b.putBoolean("voice", c.isVoiceGuidanceEnabled());
        b.putString("server", c.getServerBaseUrl());
        b.putString("viewportDisplayVersion", c.getViewportDisplayVersion());
        return b;
    }
}

/*
 * Collects map settings through a Builder and freezes them into an instance whose fields never
 * change after build. The Builder starts from defaults, takes the service origin from
 * BaseSingleton.getMetaDataString, and checks some inputs as they are set. The private constructor
 * then resolves the label and voice languages through NavInstructions.resolveLanguage and, when no
 * center was set, moves the default center into the configured coordinate system. Each build call
 * makes a new config from the Builder's current values, so one Builder can produce several
 * configs.
 */
package cn.zalleno.mapsdk.api;

import app.compat2.MapUtils;

import app.maps.core.BaseSingleton;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;

import app.storage.NavInstructions;

import android.content.Context;

import java.util.Objects;

/** Immutable application-facing map configuration. */
public final class ZallenoMapConfig {
    private final GeoCoordSystem coordinateSystem;
    private final boolean builtInControls;
    private final boolean hostControlsMapChrome;
    private final boolean silentOfflinePreparation;
    private final boolean offlineMap;
    private final String language;
    private final String voiceLanguage;
    private final ZallenoLatLng initialCenter;
    private final double initialZoom;
    private final boolean voiceGuidanceEnabled;
    private final String serverBaseUrl;
    private final String viewportDisplayVersion;

    private ZallenoMapConfig(Builder builder) {
        this.coordinateSystem = builder.coordinateSystem;
        this.builtInControls = builder.builtInControls;
        this.hostControlsMapChrome = builder.hostControlsMapChrome;
        this.silentOfflinePreparation = builder.silentOfflinePreparation;
        this.offlineMap = builder.offlineMap;
        // Both languages pass through resolveLanguage here, so the getters return resolved values
        // rather than the raw Builder input.
        this.language = NavInstructions.resolveLanguage(builder.language);
        // A null voice language falls back to the raw label language before resolving, so leaving
        // voiceLanguage unset gives the same resolved value as the label language.
        this.voiceLanguage = NavInstructions.resolveLanguage(
                builder.voiceLanguage == null ? builder.language : builder.voiceLanguage);
        // explicitCenter is set only by Builder.initialCenter, so a center supplied by the caller
        // is used as given and never converted.
        ZallenoLatLng configuredCenter = builder.initialCenter;
        // The default center is WGS84; convert it when another coordinate system is configured.
        if (!builder.explicitCenter && coordinateSystem != GeoCoordSystem.WGS84) {
            double lat = configuredCenter.getLatitude(), lon = configuredCenter.getLongitude();
            GeoPoint converted;
            if (coordinateSystem == GeoCoordSystem.WGS84) {
                converted = MapUtils.newWgs84Point(lat, lon);
            } else {
                // Every non-WGS84 system reaches this call, so the default center is converted
                // through MapUtils.toGcj02.
                converted = MapUtils.toGcj02(lat, lon);
            }
            // Only the latitude and longitude of the converted GeoPoint are kept.
            configuredCenter = new ZallenoLatLng(converted.latitude, converted.longitude);
        }
        this.initialCenter = configuredCenter;
        this.initialZoom = builder.initialZoom;
        this.voiceGuidanceEnabled = builder.voiceGuidanceEnabled;
        this.serverBaseUrl = builder.serverBaseUrl;
        this.viewportDisplayVersion = builder.viewportDisplayVersion;
    }

    public GeoCoordSystem getCoordinateSystem() { return coordinateSystem; }
    public boolean hasBuiltInControls() { return builtInControls; }
    public boolean hostControlsMapChrome() { return hostControlsMapChrome; }
    public boolean isSilentOfflinePreparation() { return silentOfflinePreparation; }
    public boolean isOfflineMapEnabled() { return offlineMap; }

    /** Return the map label language. */
    public String getLanguage() { return language; }

    /** Return the spoken-guidance language, falling back to the visual map language. */
    public String getVoiceLanguage() { return voiceLanguage; }

    /** Return the resolved spoken-guidance language. */
    public String getEffectiveVoiceLanguage() { return NavInstructions.resolveLanguage(voiceLanguage); }
    public ZallenoLatLng getInitialCenter() { return initialCenter; }
    public double getInitialZoom() { return initialZoom; }
    public boolean isVoiceGuidanceEnabled() { return voiceGuidanceEnabled; }

    /**
     * Return the cloud service origin.
     */
    public String getServerBaseUrl() { return serverBaseUrl; }

    /** Return the validated viewport publication version. */
    public String getViewportDisplayVersion() { return viewportDisplayVersion; }

    /**
     * Mutable builder whose setters return this for chaining; no setter checks another field, so
     * the order of calls does not matter except that a later call to the same setter overwrites an
     * earlier one.
     */
    public static final class Builder {
        private GeoCoordSystem coordinateSystem = GeoCoordSystem.WGS84;
        private boolean builtInControls = false;
        private boolean hostControlsMapChrome = false;
        /**
         * Silent offline preparation is on by default, while offlineMap defaults to false.
         */
        private boolean silentOfflinePreparation = true;
        private boolean offlineMap;
        private String language = "zh-CN";
        private String voiceLanguage;
        /**
         * Default center, stated in WGS84; it is used unchanged only when coordinateSystem stays
         * WGS84.
         */
        private ZallenoLatLng initialCenter = new ZallenoLatLng(21.67623, 100.02228);
        private double initialZoom = 15.0;
        private boolean voiceGuidanceEnabled = true;
        /**
         * Only initialCenter sets this to true; it tells the config constructor to skip converting
         * the center.
         */
        private boolean explicitCenter;
        private String serverBaseUrl;
        /**
         * An empty string is both the default and an accepted value.
         */
        private String viewportDisplayVersion = "";

        /**
         * The Context is used only here, to look up the service origin with a fixed fallback;
         * serverBaseUrl can override the result afterwards.
         */
        public Builder(Context context) {
            this.serverBaseUrl = BaseSingleton.getMetaDataString(
                    context, "cn.zalleno.maps.SERVICE_URL", "https://map.example");
        }
        public Builder coordinateSystem(GeoCoordSystem coordinateSystem) {
            // Null is rejected at once with a NullPointerException, not at build time.
            this.coordinateSystem = Objects.requireNonNull(coordinateSystem);
            return this;
        }
        public Builder builtInControls(boolean builtInControls) {
            this.builtInControls = builtInControls;
            return this;
        }
        /** Let the host control the map chrome. */
        public Builder hostControlsMapChrome(boolean hostControlsMapChrome) {
            this.hostControlsMapChrome = hostControlsMapChrome;
            return this;
        }
        public Builder silentOfflinePreparation(boolean silentOfflinePreparation) {
            this.silentOfflinePreparation = silentOfflinePreparation;
            return this;
        }
        public Builder offlineMap(boolean offlineMap) { this.offlineMap = offlineMap; return this; }

        /** Select the map label language. */
        public Builder language(String language) { this.language = language; return this; }

        /**
         * Select the spoken-guidance language. When omitted, the map language is used.
         */
        public Builder voiceLanguage(String voiceLanguage) {
            // Passing null restores the fallback to the label language.
            this.voiceLanguage = voiceLanguage;
            return this;
        }
        public Builder initialCenter(ZallenoLatLng initialCenter) {
            // The center is marked explicit even when it equals the default, which turns off
            // conversion.
            this.initialCenter = Objects.requireNonNull(initialCenter);
            this.explicitCenter = true;
            return this;
        }
        public Builder initialZoom(double initialZoom) {
            // Not range-checked; any double, including NaN, is stored as given.
            this.initialZoom = initialZoom;
            return this;
        }

        /** Enable or suppress spoken navigation guidance. */
        public Builder voiceGuidanceEnabled(boolean voiceGuidanceEnabled) {
            this.voiceGuidanceEnabled = voiceGuidanceEnabled;
            return this;
        }

        /** Override the default service root. */
        public Builder serverBaseUrl(String serverBaseUrl) {
            // Not validated; a null here replaces the metadata value and getServerBaseUrl returns
            // it as is.
            this.serverBaseUrl = serverBaseUrl;
            return this;
        }

        /** Set the viewport publication version; it must be empty or match [a-zA-Z0-9_-]{1,80}. */
        public Builder viewportDisplayVersion(String value) {
            // Null is always rejected and empty passes; any other value must be 1 to 80 letters,
            // digits, underscores or hyphens. For example "v2_beta-1" passes, while "v2.1" fails
            // on the dot, because String.matches requires the whole string to match.
            if (value == null || !value.isEmpty() && !value.matches("[a-zA-Z0-9_-]{1,80}")) {
                throw new IllegalArgumentException("Invalid viewport publication");
            }
            this.viewportDisplayVersion = value;
            return this;
        }
        /**
         * Can be called repeatedly; each call snapshots the Builder's current fields.
         */
        public ZallenoMapConfig build() { return new ZallenoMapConfig(this); }
    }
}

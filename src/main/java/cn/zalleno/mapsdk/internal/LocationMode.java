/*
 * Three location modes: legacy, street and close.
 */
package cn.zalleno.mapsdk.internal;

public enum LocationMode {
    LEGACY,
    STREET,
    CLOSE
}

/*
 * Three density levels, whose ordinals run from 0 for SIMPLE to 2 for DENSE.
 */
package cn.zalleno.mapsdk.internal;

public enum DensityMode {
    SIMPLE,
    BALANCED,
    DENSE
}

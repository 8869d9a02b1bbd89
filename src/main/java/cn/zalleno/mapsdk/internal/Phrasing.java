/*
 * Five constants; UNKNOWN has ordinal 0 and BEHIND ordinal 4.
 */
package cn.zalleno.mapsdk.internal;

public enum Phrasing {
    UNKNOWN,

    LEFT,

    RIGHT,

    FRONT,

    BEHIND;
}

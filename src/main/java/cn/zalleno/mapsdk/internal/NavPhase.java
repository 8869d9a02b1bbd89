/*
 * Nine navigation phases; ordinal() and compareTo follow this declaration order.
 */
package cn.zalleno.mapsdk.internal;

public enum NavPhase {
    ADVANCE, CRITICAL, STRAIGHT_ADVANCE, STRAIGHT, CRUISE, ARRIVAL, LEG, BEND, HANDOFF
}

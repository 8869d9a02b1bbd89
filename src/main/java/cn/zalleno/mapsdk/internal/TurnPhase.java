/*
 * Declares three constants, CONFIRMING, TURN_AROUND and READY, with ordinals 0 to 2.
 */
package cn.zalleno.mapsdk.internal;

public enum TurnPhase {
    CONFIRMING,
    TURN_AROUND,
    READY
}

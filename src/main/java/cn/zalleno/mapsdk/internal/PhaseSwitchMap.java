/*
 * Holds a lookup table that turns a NavPhase into a fixed case number, 1 to 7 in the order
 * assigned below, so a switch can use this table instead of the ordinal itself.
 */
package cn.zalleno.mapsdk.internal;

public abstract class PhaseSwitchMap {
    // Maps each phase ordinal to its switch case index.
    public static final int[] $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase = new int[NavPhase.values().length];

    static {
        // Slots for phases not assigned here stay 0. Each store is wrapped so that a constant
        // missing from NavPhase at run time leaves its slot at 0 instead of failing class
        // initialization.
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.CRITICAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.STRAIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.ADVANCE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.STRAIGHT_ADVANCE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.BEND.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.ARRIVAL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$GuidancePhase[NavPhase.LEG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}

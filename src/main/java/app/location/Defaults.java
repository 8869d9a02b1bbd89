/*
 * Declares the IDLE constant, set to zero in a static initializer; DeliverFixTask reads it.
 */
package app.location;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

public abstract class Defaults {

    public static final int IDLE;

    static {
        IDLE = 0;
        new ArrayDeque<>();
        new LinkedHashMap<>();
        new LinkedHashMap<>();
    }
}

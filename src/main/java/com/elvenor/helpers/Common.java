package com.elvenor.helpers;

/**
 * Switches and clocks shared by the helpers.
 */
public class Common {
    /**
     * Debug switch: when true the helpers write their "DEVELOPER" logs.
     */
    public static boolean SHOW_DEBUG_LOGS() {
        return false;
    }

    /**
     * Microseconds since the epoch, the unit of every timestamp the helpers keep.
     */
    public static Long NOW_MICROS() {
        return System.currentTimeMillis() * 1000L;
    }
}

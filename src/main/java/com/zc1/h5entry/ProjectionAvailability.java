/*
 * Defines the two projector components and their bit flags, and combines probe results into a
 * bitmask that callers can compare with the mask a configuration mode expects.
 */
package com.zc1.h5entry;

/** The single definition of the projector components. */
public final class ProjectionAvailability {
    public static final int CARLIFE = 1;
    public static final int CARPLAY = 2;

    public static final String LIFE_PACKAGE = "com.baidu.carlifevehicle";
    public static final String LIFE_ACTIVITY = "com.baidu.carlifevehicle.CarlifeActivity";
    public static final String PLAY_PACKAGE = "com.shihab.diplay.hudtest";
    public static final String PLAY_ACTIVITY = "com.evvelin.xcertplay.DiPlayActivity";

    public interface Probe { boolean available(String packageName, String activityName); }

    private ProjectionAvailability() {}

    /**
     * The result runs from 0 to 3. For example, if only the PLAY pair is available, the result is
     * 2.
     */
    public static int mask(Probe probe) {
        int result = 0;
        if (probe.available(LIFE_PACKAGE, LIFE_ACTIVITY)) result |= CARLIFE;
        if (probe.available(PLAY_PACKAGE, PLAY_ACTIVITY)) result |= CARPLAY;
        return result;
    }

    /**
     * Unknown or null modes yield -1, which no mask from mask() can equal.
     */
    public static int expected(String mode) {
        return "both".equals(mode) ? (CARLIFE | CARPLAY)
            : "carLifeOnly".equals(mode) ? CARLIFE
            : "carPlayOnly".equals(mode) ? CARPLAY : -1;
    }
}

/*
 * Maps a USB device's vendor and product IDs to the package that should handle it, or to null. The
 * checks run in a fixed order, so excluded devices are rejected before any other rule.
 */
package com.zc1.h5entry;

/** Pure policy: picks the projector from the USB VID/PID. */
public final class ProjectionUsbPhonePolicy {
    /**
     * Only consulted when redmi is true, and scanned linearly.
     */
    private static final int[] ANDROID_VENDORS = {
        0x03fc,0x0408,0x0409,0x0414,0x0471,0x0482,0x0489,0x04c5,0x04da,0x04dc,0x04dd,
        0x04e8,0x0502,0x054c,0x05c6,0x091e,0x0955,0x0a9d,0x0b05,0x0bb4,0x0e79,0x0e8d,
        0x0f1c,0x0fce,0x1004,0x109b,0x10a9,0x1219,0x12d1,0x1662,0x16d5,0x1782,0x17ef,
        0x18d1,0x1949,0x19a5,0x19d1,0x19d2,0x1bbb,0x1d45,0x1d4d,0x1ebf,0x1f53,0x2006,
        0x201e,0x2080,0x2116,0x2237,0x2257,0x22b8,0x22d9,0x2314,0x2340,0x2420,0x24e3,
        0x25e3,0x2717,0x2836,0x29a9,0x2a45,0x2a70,0x2b0e,0x2c73,0x2d95,0x339b,0x413c,
        0x8087,0xe040
    };
    private ProjectionUsbPhonePolicy() {}

    public static String target(int vid, int pid, boolean redmi) {
        // Excluded first, so no later rule can claim them.
        if (vid == 0x2c7c || (vid == 0x1286 && pid == 0x4e31) || vid == 0x1a86)
            return null;
        // Products outside 0x1200–0x12ff return null here instead of falling through.
        if (vid == 0x05ac) return pid >= 0x1200 && pid <= 0x12ff
            ? ProjectionAvailability.PLAY_PACKAGE : null;
        // Other 0x18d1 products fall through; the table also lists 0x18d1, so with redmi set they
        // still reach LIFE.
        if (vid == 0x18d1 && pid >= 0x2d00 && pid <= 0x2d05)
            return ProjectionAvailability.LIFE_PACKAGE;
        if (!redmi) return null;
        for (int candidate : ANDROID_VENDORS) if (candidate == vid)
            return ProjectionAvailability.LIFE_PACKAGE;
        return null;
    }
}

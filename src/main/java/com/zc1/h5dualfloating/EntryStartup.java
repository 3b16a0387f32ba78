package com.zc1.h5dualfloating;

import android.content.Context;
import android.content.SharedPreferences;

import com.zc1.h5entry.ProjectionAvailability;

/**
 * Startup settings kept in the app's private "startup" preferences: the feature mode, the
 * start-after-boot switch and target, and the boot count that the boot launch last handled.
 */
final class EntryStartup {
    private EntryStartup() { }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    /** An unset mode is dual mode, as LicenseReceiver treats a missing feature_mode. */
    static String mode(Context context) {
        return settings(context).getString("mode", "both");
    }

    static boolean enabled(Context context) {
        return settings(context).getBoolean("enabled", false);
    }

    /** An unset target is the one LicenseReceiver defaults to for the stored mode. */
    static String target(Context context) {
        return settings(context).getString("target", LicenseReceiver.defaultTarget(mode(context)));
    }

    /** True when the target's mask bit belongs to the mode's mask. */
    static boolean valid(String mode, String target) {
        int modeMask = ProjectionAvailability.expected(mode);
        return modeMask > 0 && (modeMask & ProjectionBootController.targetMask(target)) != 0;
    }

    static void configure(Context context, String mode, boolean enabled, String target) {
        if (!valid(mode, target)) throw new IllegalArgumentException("startup target outside mode");
        settings(context).edit().putString("mode", mode).putBoolean("enabled", enabled)
                .putString("target", target).apply();
    }

    /** Unset reads as -1, which no real boot count equals. */
    static int lastHandled(Context context) {
        return settings(context).getInt("last_boot", -1);
    }

    static void markHandled(Context context, int bootCount) {
        settings(context).edit().putInt("last_boot", bootCount).apply();
    }
}

/*
 * Asks the platform PackageManager whether a given activity can really be launched on this device,
 * and feeds those answers into ProjectionAvailability.mask to build the availability bitmask.
 */
package com.zc1.h5entry;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Small adapter: Android decides whether the exact component can really be opened on this unit. */
public final class AndroidProjectionProbe implements ProjectionAvailability.Probe {
    private final PackageManager pm;

    public AndroidProjectionProbe(Context context) {
        this.pm = context.getPackageManager();
    }

    @Override public boolean available(String packageName, String activityName) {
        try {
            ComponentName component = new ComponentName(packageName, activityName);
            ActivityInfo info = pm.getActivityInfo(component, 0);
            int packageState = pm.getApplicationEnabledSetting(packageName);
            int activityState = pm.getComponentEnabledSetting(component);
            // The activity counts as launchable only if it is exported, its app is enabled, the
            // package setting is default or enabled, and the activity is either explicitly enabled
            // or left at default with its manifest flag on. An explicitly disabled activity fails
            // even when the manifest enables it.
            return info.exported && info.applicationInfo.enabled
                && (packageState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || packageState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                && (activityState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (activityState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled));
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
            // A missing package or component, or an argument the manager rejects, is reported as
            // unavailable instead of being thrown.
            return false;
        }
    }

    /**
     * Returns 3 when both components pass, 1 or 2 when only one does, and 0 when neither does.
     */
    public static int mask(Context context) {
        return ProjectionAvailability.mask(new AndroidProjectionProbe(context));
    }
}

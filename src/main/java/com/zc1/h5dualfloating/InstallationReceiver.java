/*
 * Answers an ordered VERIFY_INSTALLATION broadcast with RESULT_OK and "H5_INSTALLATION_OK" only
 * when all four checks pass. The probed mask must equal the one expected for feature_mode, and the
 * stored startup settings must match the extras. Three license features must be allowed, and,
 * except on high trim, the overlay must be showing that same mask. Any other outcome returns
 * RESULT_CANCELED and "H5_INSTALLATION_INCOMPLETE".
 */
package com.zc1.h5dualfloating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zc1.h5entry.AndroidProjectionProbe;
import com.zc1.h5entry.ProjectionAvailability;

public final class InstallationReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!"com.zc1.h5dualfloating.VERIFY_INSTALLATION".equals(intent.getAction())) return;
        int expectedMask = ProjectionAvailability.expected(intent.getStringExtra("feature_mode"));
        int actualMask = AndroidProjectionProbe.mask(context);
        // An expected mask of zero or below fails, as does any difference from what the probe
        // finds.
        boolean maskValid = expectedMask > 0 && expectedMask == actualMask;
        // This is only evaluated when maskValid holds. startup_enabled must be "1" when startup is
        // enabled and "0" otherwise, and mode and target must match exactly as strings.
        boolean startupValid = maskValid
                && intent.getStringExtra("feature_mode").equals(EntryStartup.mode(context))
                && (EntryStartup.enabled(context) ? "1" : "0").equals(intent.getStringExtra("startup_enabled"))
                && EntryStartup.target(context).equals(intent.getStringExtra("startup_target"));
        boolean allowed = VehicleLicenseGate.isAllowed(context, "CARLIFE_ENTRY")
                && VehicleLicenseGate.isAllowed(context, "USB_PHONE")
                && VehicleLicenseGate.isAllowed(context, "USB_BOX");
        // High-trim vehicles have no floating entry to check.
        boolean overlayReady = VehicleLicenseGate.isHighTrim()
                || (Settings.canDrawOverlays(context)
                && FloatingService.isEntryVisible() && FloatingService.visibleMask() == expectedMask);
        boolean ok = maskValid && startupValid && allowed && overlayReady;
        setResultCode(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        setResultData(ok ? "H5_INSTALLATION_OK" : "H5_INSTALLATION_INCOMPLETE");
    }
}

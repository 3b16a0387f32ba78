/*
 * Handles an ordered configuration broadcast for startup. It stores the enabled flag and target
 * only when the license holds all three features, the requested mode equals the stored mode, and
 * the probed availability mask matches what that mode expects. It reports success or rejection to
 * the sender through the broadcast result code and result data.
 */
package com.zc1.h5dualfloating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zc1.h5entry.AndroidProjectionProbe;
import com.zc1.h5entry.ProjectionAvailability;

public final class StartupSettingsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other action is ignored and leaves the result untouched.
        if (!"com.zc1.h5dualfloating.CONFIGURE_STARTUP".equals(intent.getAction())) return;
        try {
            String requestedMode = intent.getStringExtra("feature_mode");
            String requestedEnabled = intent.getStringExtra("startup_enabled");
            String requestedTarget = intent.getStringExtra("startup_target");
            if (!VehicleLicenseGate.isAllowed(context, VehicleLicenseGate.FEATURE_ENTRY)
                    || !VehicleLicenseGate.isAllowed(context, VehicleLicenseGate.FEATURE_USB_PHONE)
                    || !VehicleLicenseGate.isAllowed(context, VehicleLicenseGate.FEATURE_USB_BOX)) {
                throw new SecurityException("license unavailable");
            }
            String currentMode = EntryStartup.mode(context);
            // A null or missing mode fails here, because equals(null) is false. The enabled flag
            // must be exactly "0" or "1".
            if (!currentMode.equals(requestedMode)
                    || ProjectionAvailability.expected(requestedMode)
                            != AndroidProjectionProbe.mask(context)
                    || !EntryStartup.valid(requestedMode, requestedTarget)
                    || (!"0".equals(requestedEnabled) && !"1".equals(requestedEnabled))) {
                throw new IllegalArgumentException("selection mismatch");
            }
            // Only the exact string "1" enables startup.
            EntryStartup.configure(context, requestedMode, "1".equals(requestedEnabled), requestedTarget);
            setResultCode(Activity.RESULT_OK);
            // Example: mode m, enabled "1", target t gives "H5_STARTUP_SAVED|m|1|t".
            setResultData("H5_STARTUP_SAVED|" + requestedMode + "|" + requestedEnabled
                    + "|" + requestedTarget);
        } catch (Exception ignored) {
            // Every failure, including a license or argument exception, returns the same cancelled
            // result with no detail.
            setResultCode(Activity.RESULT_CANCELED);
            setResultData("H5_STARTUP_REJECTED");
        }
    }
}

/*
 * Handles PROVISION_LICENSE in a fixed order. The feature mode is checked against the probed mask,
 * the license token is stored through VehicleLicenseGate, the startup switch is validated, and
 * finally EntryStartup is configured. The token is stored before the switch is checked, so a
 * rejected switch value still leaves a stored token. Any exception along the way turns the reply
 * into RESULT_CANCELED and "License rejected".
 */
package com.zc1.h5dualfloating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zc1.h5entry.AndroidProjectionProbe;
import com.zc1.h5entry.ProjectionAvailability;

public final class LicenseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.zc1.h5dualfloating.PROVISION_LICENSE".equals(intent.getAction())) return;
        try {
            String featureMode = intent.getStringExtra("feature_mode");
            // A missing mode is treated as "both".
            if (featureMode == null) featureMode = "both";
            int expectedMask = ProjectionAvailability.expected(featureMode);
            // A negative expected mask, or any difference from the probed mask, rejects the
            // request before anything is stored.
            if (expectedMask < 0 || expectedMask != AndroidProjectionProbe.mask(context))
                throw new IllegalArgumentException("feature mode mismatch");
            VehicleLicenseGate.storeVerified(context, intent.getStringExtra("license_token"));
            String enabled = intent.getStringExtra("startup_enabled");
            // A missing switch counts as "0", meaning off. Any value other than "0" or "1" is
            // rejected.
            if (enabled == null) enabled = "0";
            if (!"0".equals(enabled) && !"1".equals(enabled))
                throw new IllegalArgumentException("invalid startup switch");
            String target = intent.getStringExtra("startup_target");
            // A missing target falls back to the mode's default, so EntryStartup always receives a
            // non-null target.
            if (target == null) target = defaultTarget(featureMode);
            EntryStartup.configure(context, featureMode, "1".equals(enabled), target);
            setResultCode(Activity.RESULT_OK);
            setResultData("H5-LICENSE-1 accepted");
        } catch (Exception rejected) {
            setResultCode(Activity.RESULT_CANCELED);
            setResultData("License rejected");
        }
    }

    /**
     * "carLifeOnly" maps to "carLife". Every other mode, including "both" and unknown strings,
     * maps to "carPlay".
     */
    static String defaultTarget(String featureMode) {
        return "carLifeOnly".equals(featureMode)
                ? "carLife" : "carPlay";
    }
}

/*
 * Sends the three ordered broadcasts the app answers and compares the sender-side "resultCode
 * resultData" text, where -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED. Saving the startup
 * config requires the licence, provisioning refuses a token that does not verify, and the
 * installation check passes only while the licence, the running entry and the stored startup
 * config all agree with the request.
 */
package com.zc1.h5dualfloating;

import static com.zc1.h5dualfloating.Fixtures.context;
import static com.zc1.h5dualfloating.Fixtures.ordered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String CONFIGURE = "com.zc1.h5dualfloating.CONFIGURE_STARTUP";
    private static final String PROVISION = "com.zc1.h5dualfloating.PROVISION_LICENSE";
    private static final String VERIFY = "com.zc1.h5dualfloating.VERIFY_INSTALLATION";

    /**
     * Before Fixtures.licensed() runs, a well-formed request is still rejected.
     */
    @Test public void startupSettingsAreSavedBehindTheLicenceOnly() throws Exception {
        Fixtures.installProjectors();
        assertEquals("0 H5_STARTUP_REJECTED", ordered(CONFIGURE,
                "feature_mode", "both", "startup_enabled", "1", "startup_target", "carLife"));

        Fixtures.licensed();
        // The reply echoes the saved mode, enabled flag and target, separated by "|".
        assertEquals("-1 H5_STARTUP_SAVED|both|1|carLife", ordered(CONFIGURE,
                "feature_mode", "both", "startup_enabled", "1", "startup_target", "carLife"));
        assertTrue(EntryStartup.enabled(context()));
        assertEquals("carLife", EntryStartup.target(context()));

        // A rejected request leaves every stored value exactly as the previous save left it.
        assertEquals("0 H5_STARTUP_REJECTED", ordered(CONFIGURE,
                "feature_mode", "both", "startup_enabled", "", "startup_target", "carPlay"));
        assertTrue(EntryStartup.enabled(context()));
        assertEquals("carLife", EntryStartup.target(context()));
        assertEquals("both", EntryStartup.mode(context()));
    }

    /**
     * The same forged token is refused both with a known mode and with the unknown mode "all".
     * Afterwards no licence file exists and startup stays disabled.
     */
    @Test public void provisioningRejectsAForgedTokenAndAnUnknownMode() {
        Fixtures.installProjectors();
        assertEquals("0 License rejected", ordered(PROVISION, "license_token", "H5L1.Zm9v.YmFy",
                "feature_mode", "both", "startup_enabled", "1", "startup_target", "carLife"));
        assertEquals("0 License rejected", ordered(PROVISION, "license_token", "H5L1.Zm9v.YmFy",
                "feature_mode", "all"));
        assertFalse(new File(context().getFilesDir(), VehicleLicenseGate.FILE_NAME).exists());
        assertFalse(EntryStartup.enabled(context()));
    }

    /**
     * Starts from a matching state: licence, overlay permission, startup config and a running
     * floating service.
     */
    @Test public void installationIsOkOnlyWhenEverythingMatches() throws Exception {
        Fixtures.installProjectors();
        Fixtures.licensed();
        ShadowSettings.setCanDrawOverlays(true);
        EntryStartup.configure(context(), "both", true, "carLife");
        ServiceController<FloatingService> floating =
                Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        // The service is destroyed whether or not the assertions pass, so it does not remain
        // running after the test.
        try {
            assertEquals("-1 H5_INSTALLATION_OK", ordered(VERIFY,
                    "feature_mode", "both", "startup_enabled", "1", "startup_target", "carLife"));
            assertEquals("0 H5_INSTALLATION_INCOMPLETE", ordered(VERIFY,
                    "feature_mode", "both", "startup_enabled", "1", "startup_target", "carPlay"));
        } finally {
            floating.destroy();
        }
        // Once the floating service is destroyed, the very request that passed before is reported
        // incomplete.
        assertEquals("0 H5_INSTALLATION_INCOMPLETE", ordered(VERIFY,
                "feature_mode", "both", "startup_enabled", "1", "startup_target", "carLife"));
    }
}

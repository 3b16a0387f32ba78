/*
 * Tests three parts of projector detection: how ProjectionAvailability.expected maps a mode to its
 * bit mask, how AndroidProjectionProbe.mask reads installed, enabled and exported projector
 * activities from the package manager, and the order in which ProjectionUsbPhonePolicy.target
 * applies its USB vendor and product rules.
 */
package com.zc1.h5entry;

import static com.zc1.h5dualfloating.Fixtures.installProjector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectionDetectionTest {
    @Test public void expectedMaskOfEachMode() {
        // Bit 1 stands for the LIFE app and bit 2 for the PLAY app. Mode names are case-sensitive,
        // and an unknown name gives -1, which EntryStartup.valid refuses through its modeMask > 0
        // check.
        assertEquals(3, ProjectionAvailability.expected("both"));
        assertEquals(1, ProjectionAvailability.expected("carLifeOnly"));
        assertEquals(2, ProjectionAvailability.expected("carPlayOnly"));
        assertEquals(-1, ProjectionAvailability.expected("carplayOnly"));
    }

    @Test public void probeCountsOnlyInstalledEnabledExportedProjectors() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, AndroidProjectionProbe.mask(context));
        installProjector(ProjectionAvailability.LIFE_PACKAGE, ProjectionAvailability.LIFE_ACTIVITY, true);
        installProjector(ProjectionAvailability.PLAY_PACKAGE, ProjectionAvailability.PLAY_ACTIVITY, true);
        assertEquals(3, AndroidProjectionProbe.mask(context));

        PackageManager packages = context.getPackageManager();
        // Disabling only the LIFE activity component clears bit 1, leaving 2.
        packages.setComponentEnabledSetting(new ComponentName(ProjectionAvailability.LIFE_PACKAGE,
                ProjectionAvailability.LIFE_ACTIVITY), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals(2, AndroidProjectionProbe.mask(context));
        // Disabling the whole PLAY application, not just one component, clears bit 2 as well.
        packages.setApplicationEnabledSetting(ProjectionAvailability.PLAY_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertEquals(0, AndroidProjectionProbe.mask(context));

        // The LIFE activity is reinstalled unexported and its component is enabled again. The mask
        // stays 0, so being enabled without being exported does not count.
        installProjector(ProjectionAvailability.LIFE_PACKAGE, ProjectionAvailability.LIFE_ACTIVITY, false);
        packages.setComponentEnabledSetting(new ComponentName(ProjectionAvailability.LIFE_PACKAGE,
                ProjectionAvailability.LIFE_ACTIVITY), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertEquals(0, AndroidProjectionProbe.mask(context));
    }

    @Test public void usbPolicyAppliesItsRulesInOrder() {
        // An excluded modem, even with the accessory flag.
        assertNull(ProjectionUsbPhonePolicy.target(0x2c7c, 0x2d00, true));
        // Apple decides by its PID range alone.
        assertEquals(ProjectionAvailability.PLAY_PACKAGE, ProjectionUsbPhonePolicy.target(0x05ac, 0x12a8, false));
        // A PID outside the accepted range is refused even with the accessory flag set.
        assertNull(ProjectionUsbPhonePolicy.target(0x05ac, 0x1300, true));
        // A phone already in accessory mode.
        assertEquals(ProjectionAvailability.LIFE_PACKAGE, ProjectionUsbPhonePolicy.target(0x18d1, 0x2d01, false));
        // Any other Android vendor only with the flag.
        assertNull(ProjectionUsbPhonePolicy.target(0x18d1, 0x4ee7, false));
        // The flag turns the same vendor and product from no target into the LIFE package. A
        // vendor outside the policy's list gets no target even with the flag set.
        assertEquals(ProjectionAvailability.LIFE_PACKAGE, ProjectionUsbPhonePolicy.target(0x18d1, 0x4ee7, true));
        assertNull(ProjectionUsbPhonePolicy.target(0x1234, 0x0001, true));
    }
}

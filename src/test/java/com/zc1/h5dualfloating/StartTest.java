/*
 * Checks the app's two entry points: ControlActivity's choice between the overlay permission
 * screen and starting the floating entry, and BootReceiver's reaction to BOOT_COMPLETED.
 */
package com.zc1.h5dualfloating;

import static com.zc1.h5dualfloating.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void controlActivityAsksForTheOverlayPermissionElseStartsTheEntry() {
        // The overlay permission has not been granted yet, so the activity must open the settings
        // screen for this package, start no service and still finish.
        Activity asking = Robolectric.buildActivity(ControlActivity.class).setup().get();
        Intent permission = shadowOf(asking).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:com.zc1.h5dualfloating", permission.getDataString());
        assertTrue(asking.isFinishing());
        assertNull(shadowOf((Application) context()).getNextStartedService());

        // Once the permission is granted, a fresh activity starts FloatingService instead and also
        // finishes.
        ShadowSettings.setCanDrawOverlays(true);
        Activity starting = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals(FloatingService.class.getName(),
                shadowOf((Application) context()).getNextStartedService().getComponent().getClassName());
        assertTrue(starting.isFinishing());
    }

    @Test public void bootStartsTheEntryAndTheProjectionLaunch() {
        // The broadcast carries no package or component, so it reaches the receiver only through
        // its registered action. The started services must then come out in the order onReceive
        // starts them: floating entry first, boot launch second.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication application = shadowOf((Application) context());
        assertEquals(FloatingService.class.getName(),
                application.getNextStartedService().getComponent().getClassName());
        assertEquals(ProjectionBootService.class.getName(),
                application.getNextStartedService().getComponent().getClassName());
    }
}

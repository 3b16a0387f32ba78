/*
 * Checks the boot launch at two levels. The first test runs ProjectionBootService on Robolectric's
 * clock with a real boot count, a stored startup config and both projector apps installed. The
 * second drives ProjectionBootController directly through a scripted Environment, where
 * step(elapsedMs) returns true once the controller has finished for the current boot and false
 * while it should be called again.
 */
package com.zc1.h5dualfloating;

import static com.zc1.h5dualfloating.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.zc1.h5entry.ProjectionAvailability;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ProjectionBootTest {
    @Test public void launchesTheTargetOnceABootAfterTheDelay() throws Exception {
        Fixtures.installProjectors();
        Fixtures.licensed();
        // Seven is the boot count the service must record as handled once it has launched.
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        EntryStartup.configure(context(), "both", true, "carLife");
        ShadowApplication application = shadowOf((Application) context());

        // With nothing launched after 4 seconds but the LIFE activity started by 6 seconds, the
        // launch falls between those two points on the looper's clock.
        ServiceController<ProjectionBootService> first =
                Robolectric.buildService(ProjectionBootService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(application.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ProjectionAvailability.LIFE_ACTIVITY,
                application.getNextStartedActivity().getComponent().getClassName());
        assertEquals(7, EntryStartup.lastHandled(context()));
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        first.destroy();

        // A second service in the same boot finds lastHandled equal to the boot count 7, so it
        // stops itself without launching, even after 10 seconds.
        ServiceController<ProjectionBootService> second =
                Robolectric.buildService(ProjectionBootService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(application.getNextStartedActivity());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        second.destroy();
    }

    /** A scripted environment: each field is what the unit reports. */
    private static final class Unit implements ProjectionBootController.Environment {
        /**
         * The defaults describe a unit on which a launch may go ahead: startup on, ready,
         * authorized, launches succeed, dual mode with a LIFE target, boot 3 not yet handled (-1),
         * both projector bits present (mask 3) and no phone attached (null).
         */
        boolean enabled = true, ready = true, authorized = true, launches = true;
        String mode = "both", target = "carLife", phone;
        int bootCount = 3, lastHandled = -1, mask = 3;
        /**
         * Every launch attempt is recorded here, failed ones included.
         */
        final List<String> launched = new ArrayList<>();

        @Override public boolean enabled() { return enabled; }
        @Override public String mode() { return mode; }
        @Override public String target() { return target; }
        @Override public int bootCount() { return bootCount; }
        @Override public int lastHandledBoot() { return lastHandled; }
        @Override public void markHandled(int boot) { lastHandled = boot; }
        @Override public int availableMask() { return mask; }
        @Override public boolean ready() { return ready; }
        @Override public boolean authorized() { return authorized; }
        @Override public String attachedPhone() { return phone; }
        /**
         * The scripted launches flag decides whether this attempt counts as successful.
         */
        @Override public boolean launch(String launchTarget) {
            launched.add(launchTarget);
            return launches;
        }
    }

    /**
     * Asserts that a fresh controller finishes on its very first step at elapsedMs, then returns
     * the unit so its record can be checked.
     */
    private static Unit ends(Unit unit, long elapsedMs) {
        assertTrue(new ProjectionBootController(unit).step(elapsedMs));
        return unit;
    }

    @Test public void controllerRules() {
        Unit off = new Unit();
        off.enabled = false;
        assertTrue(ends(off, 6_000).launched.isEmpty());

        Unit outside = new Unit();
        // A target whose bit lies outside the mode's mask (mode mask 2 here) ends the run with no
        // launch.
        outside.mode = "carPlayOnly";
        assertTrue(ends(outside, 6_000).launched.isEmpty());

        Unit late = new Unit();
        // Reaching TIMEOUT_MS gives up without launching.
        assertTrue(ends(late, ProjectionBootController.TIMEOUT_MS).launched.isEmpty());

        Unit handled = new Unit();
        // A lastHandled equal to the bootCount of 3 means this boot was already served.
        handled.lastHandled = 3;
        assertTrue(ends(handled, 6_000).launched.isEmpty());

        // Waits for the delay, the packages, readiness and the licence; retries a failed launch.
        Unit waiting = new Unit();
        // Only the LIFE bit is present while dual mode expects 3, and launches are scripted to
        // fail.
        waiting.mask = 1;
        waiting.launches = false;
        ProjectionBootController controller = new ProjectionBootController(waiting);
        assertFalse(controller.step(4_999));
        assertFalse(controller.step(5_000));
        waiting.mask = 3;
        // With both bits present a launch is attempted at 6000 but fails, so step returns false
        // and the boot stays unhandled (-1), which lets the next step retry it.
        assertFalse(controller.step(6_000));
        assertEquals(-1, waiting.lastHandled);
        waiting.launches = true;
        // The retry at 7000 succeeds and marks boot 3. The launch record holds exactly two
        // entries, the failed attempt and the retry, so neither step at 4999 nor the one at 5000
        // launched anything.
        assertTrue(controller.step(7_000));
        assertEquals(3, waiting.lastHandled);
        assertEquals(List.of("carLife", "carLife"), waiting.launched);

        // In dual mode an attached phone decides the target; it already runs it, so none starts.
        Unit dual = new Unit();
        dual.phone = "carPlay";
        assertTrue(ends(dual, 6_000).launched.isEmpty());
        assertEquals(3, dual.lastHandled);
        // In a single mode the attached phone is ignored and the configured target is launched.
        Unit single = new Unit();
        single.mode = "carLifeOnly";
        single.mask = 1;
        single.phone = "carPlay";
        assertEquals(List.of("carLife"), ends(single, 6_000).launched);
    }
}

/*
 * Decides, one step call at a time, whether to auto-launch a projection after boot, reading all
 * settings and device state through Environment. step returns false while the caller should retry
 * later and true once the decision is final, whether that means launched, already handled or
 * abandoned. After that, every call returns true without touching the environment.
 */
package com.zc1.h5dualfloating;

import com.zc1.h5entry.ProjectionAvailability;

final class ProjectionBootController {
    /**
     * No launch happens before 5 seconds have elapsed, and the controller gives up at 30 seconds.
     */
    static final long DELAY_MS = 5_000L;
    static final long TIMEOUT_MS = 30_000L;

    interface Environment {
        boolean enabled();
        String mode();
        String target();
        int bootCount();
        int lastHandledBoot();
        void markHandled(int bootCount);
        int availableMask();
        boolean ready();
        boolean authorized();
        String attachedPhone();
        boolean launch(String target);
    }

    private final Environment environment;
    private boolean finished;

    ProjectionBootController(Environment environment) { this.environment = environment; }

    boolean step(long elapsedMs) {
        if (finished) return true;
        int mask = ProjectionAvailability.expected(environment.mode());
        String configuredTarget = environment.target();
        String actualTarget = environment.attachedPhone();
        // In dual mode an already attached phone decides which projection starts.
        String target = configuredTarget;
        // In "both" mode, if the configured target is "carPlay" but the attached phone reports
        // "carLife", the target becomes "carLife".
        if ("both".equals(environment.mode())
                && ("carLife".equals(actualTarget) || "carPlay".equals(actualTarget))) {
            target = actualTarget;
        }
        int targetMask = targetMask(target);
        // These conditions never change within a boot, so they end the controller instead of
        // retrying. Examples are an unknown target or one outside the mode's mask.
        if (!environment.enabled() || mask < 1
                || targetMask == 0 || (targetMask & mask) == 0
                || elapsedMs < 0 || elapsedMs >= TIMEOUT_MS) return done();
        if (elapsedMs < DELAY_MS) return false;
        int bootCount = environment.bootCount();
        // An unknown boot count means the step is retried, not abandoned.
        if (bootCount < 0) return false;
        // A boot already handled is never launched twice.
        if (environment.lastHandledBoot() == bootCount) return done();
        // Waits until the available mask matches the mode exactly and the environment is ready and
        // authorized. Until then the caller keeps retrying until the timeout.
        if (environment.availableMask() != mask || !environment.ready()
                || !environment.authorized()) return false;
        // If the attached phone already reports the chosen target, the boot is marked handled
        // without launching.
        if (actualTarget != null && actualTarget.equals(target)) {
            finished = true;
            environment.markHandled(bootCount);
            return true;
        }
        // A failed launch is retried on later steps until TIMEOUT_MS ends the controller.
        if (!environment.launch(target)) return false;
        finished = true;
        environment.markHandled(bootCount);
        return true;
    }

    /**
     * Maps each target to its single bit. Anything else, including null, gives 0, which step
     * treats as final.
     */
    static int targetMask(String target) {
        return "carLife".equals(target)
                ? ProjectionAvailability.CARLIFE
                : "carPlay".equals(target)
                ? ProjectionAvailability.CARPLAY : 0;
    }

    private boolean done() {
        finished = true;
        return true;
    }
}

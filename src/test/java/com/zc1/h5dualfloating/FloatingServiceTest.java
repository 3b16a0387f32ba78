/*
 * Robolectric tests that drive FloatingService through create and one start command, then inspect
 * the overlay view it adds to the shadow window manager. The first test runs the whole flow with
 * both projector apps, a verified licence and the overlay permission: the entry shows both bits, a
 * tap opens the panel, an entry launches a projector, a drag snaps to the edge and is saved, and a
 * package removal narrows the mask. The second test shows that without a licence the service adds
 * no view and stops itself.
 */
package com.zc1.h5dualfloating;

import static com.zc1.h5dualfloating.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zc1.h5entry.ProjectionAvailability;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    /**
     * Holds the service built by start() so destroy() can tear it down after each test; it stays
     * null in a test that never starts the service.
     */
    private ServiceController<FloatingService> controller;

    @After public void destroy() {
        if (controller != null) controller.destroy();
    }

    /**
     * Idling the main looper first lets any posted work finish before the views are read. The
     * first added view is taken as the root, and null means the service added none, as happens
     * without a licence.
     */
    private LinearLayout start() {
        controller = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windows = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        return views.isEmpty() ? null : (LinearLayout) views.get(0);
    }

    /**
     * Looks a view up by its content description, the only handle the test has on it; returns null
     * when no view carries that text.
     */
    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Builds an event whose down time and event time are equal, with x and y in the view's own
     * coordinates, and dispatches it straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test public void showsTheEntriesLaunchesAProjectorAndKeepsADraggedPosition() throws Exception {
        Fixtures.installProjectors();
        Fixtures.licensed();
        ShadowSettings.setCanDrawOverlays(true);
        LinearLayout root = start();
        assertTrue(FloatingService.isEntryVisible());
        // Mask 3 means both projector bits are set: 1 for the LIFE app and 2 for the PLAY app, as
        // ProjectionAvailability.expected maps the modes.
        assertEquals(3, FloatingService.visibleMask());

        ImageView ball = (ImageView) described(root, "展开手机互联入口");
        assertNotNull(ball.getDrawable());
        assertEquals("ic_phone_link", context().getResources().getResourceEntryName(R.drawable.ic_phone_link));
        // A down and an up at the same point with no move count as a tap, which must place the
        // panel as the root's first child with one entry per available projector.
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_UP, 100, 100);
        LinearLayout panel = (LinearLayout) root.getChildAt(0);
        assertEquals(2, panel.getChildCount());

        described(root, "打开 CarPlay").performClick();
        Intent launched = shadowOf((android.app.Application) context()).getNextStartedActivity();
        assertEquals(ProjectionAvailability.PLAY_ACTIVITY, launched.getComponent().getClassName());

        // Drags 200 pixels to the left. After the release the window x must equal the 8 dp edge
        // rounded to pixels, for example 8 at density 1, and "x" in the "position" preferences
        // must hold the same value. The root keeps one child, so the panel is no longer shown.
        touch(ball, MotionEvent.ACTION_DOWN, 300, 200);
        touch(ball, MotionEvent.ACTION_MOVE, 100, 250);
        touch(ball, MotionEvent.ACTION_UP, 100, 250);
        int edge = Math.round(8 * context().getResources().getDisplayMetrics().density);
        assertEquals(edge, ((WindowManager.LayoutParams) root.getLayoutParams()).x);
        assertEquals(edge, context().getSharedPreferences("position", Context.MODE_PRIVATE).getInt("x", -1));
        assertEquals(1, root.getChildCount());

        // Removing the PLAY package alone is not enough; the broadcast must reach the service
        // before the mask drops from 3 to 1, leaving only the LIFE bit.
        shadowOf(context().getPackageManager()).removePackage(ProjectionAvailability.PLAY_PACKAGE);
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + ProjectionAvailability.PLAY_PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FloatingService.visibleMask());
    }

    /**
     * Fixtures.licensed() is not called here, so the licence gate refuses the entry.
     */
    @Test public void stopsItselfWithoutALicence() {
        Fixtures.installProjectors();
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(null, start());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(FloatingService.isEntryVisible());
    }
}

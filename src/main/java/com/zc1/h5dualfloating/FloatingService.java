/*
 * Runs a foreground service that floats a draggable ball over other apps and, on tap, shows a
 * panel with one launch tile for each projection bit reported by AndroidProjectionProbe.mask.
 * onCreate posts the ongoing notification, checks the license gate and overlay permission, builds
 * the overlay, and then registers a package receiver so refreshEntries rebuilds the tiles as apps
 * change. onStartCommand also refreshes the tiles. updatePosition is the single place that
 * rearranges root's children and pushes window coordinates, based on expanded, dragging and the
 * cached layout flags. The static entryVisible and visibleMask publish overlay state to
 * InstallationReceiver, and onDestroy resets both.
 */
package com.zc1.h5dualfloating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zc1.h5entry.AndroidProjectionProbe;
import com.zc1.h5entry.ProjectionAvailability;

public final class FloatingService extends Service {
    private static final String CHANNEL = "h5_floating_entry";
    /**
     * Set to true only after addView succeeds in createOverlay and back to false in onDestroy. It
     * is volatile because other components read it through isEntryVisible.
     */
    private static volatile boolean entryVisible;
    /**
     * Holds the ProjectionAvailability bits that the last refreshEntries rendered as tiles. It is
     * zero before any refresh and after onDestroy.
     */
    private static volatile int visibleMask;
    // Rebuilds the entries whenever a package is installed, removed or changed.
    private final BroadcastReceiver packages = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshEntries(); }
    };
    private WindowManager manager;
    private WindowManager.LayoutParams params;
    private LinearLayout root, panel;
    private View ball;
    private boolean expanded, dragging, receiverRegistered;
    /**
     * These flags record the child arrangement root currently holds, so updatePosition rebuilds it
     * only when the expanded state or panel side changes. refreshEntries clears layoutSet to force
     * a rebuild after panelWidth changes.
     */
    private boolean layoutSet, layoutExpanded, layoutAtLeft;
    /**
     * All values are pixels. ballX and ballY are the ball's top-left corner in screen coordinates
     * and are kept inside the margins by clampBall.
     */
    private int ballX, ballY, screenWidth, screenHeight, ballSize, panelWidth;

    static int visibleMask() { return visibleMask; }
    static boolean isEntryVisible() { return entryVisible; }

    /**
     * startForegroundService obliges the service to call startForeground promptly, which onCreate
     * does before any of its early exits.
     */
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, FloatingService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "手机互联入口", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, ControlActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_phone_link).setContentTitle("手机互联入口已开启")
                .setContentText("点击管理手机互联悬浮入口").setContentIntent(pending).setOngoing(true).build();
        // startForeground runs before the gate checks, so even a service that stops itself at once
        // has met the foreground-start requirement.
        startForeground(101, notification);
        // If the gate or overlay permission fails, no overlay is built and panel stays null.
        // refreshEntries from onStartCommand then returns at once.
        if (VehicleLicenseGate.isHighTrim() || !VehicleLicenseGate.isAllowed(this, "CARLIFE_ENTRY")
                || !Settings.canDrawOverlays(this)) { stopSelf(); return; }
        createOverlay();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry the package name as a package: URI, so without this data scheme
        // the filter would match none of them.
        filter.addDataScheme("package");
        registerReceiver(packages, filter);
        receiverRegistered = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        refreshEntries();
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        entryVisible = false;
        visibleMask = 0;
        if (receiverRegistered) {
            unregisterReceiver(packages);
            receiverRegistered = false;
        }
        // root is still null when onCreate stopped early. removeView throws
        // IllegalArgumentException for a view that is not attached, and that case is ignored.
        if (manager != null && root != null) {
            try {
                manager.removeView(root);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Converts density-independent units to whole pixels. For example, 62 at density 1.5 gives 93.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private GradientDrawable background(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void createOverlay() {
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels; screenHeight = metrics.heightPixels;
        ballSize = dp(62); panelWidth = dp(240);
        SharedPreferences settings = getSharedPreferences("position", MODE_PRIVATE);
        // The default position is 24dp in from the right edge and vertically centred, but never
        // above 48dp. For example, a 720px-high screen at density 1 gives (720 - 62) / 2 = 329.
        ballX = settings.getInt("x", screenWidth - ballSize - dp(24));
        ballY = settings.getInt("y", Math.max(dp(48), (screenHeight - ballSize) / 2));
        // Saved coordinates may come from a different screen size, so they are pulled back inside
        // the margins.
        clampBall();

        root = new LinearLayout(this); root.setGravity(Gravity.CENTER_VERTICAL);
        panel = new LinearLayout(this); panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(8), dp(6), dp(8), dp(6));
        panel.setBackground(background(0xF21A1D22, 0xFF777B80, 10));
        // Fills the panel and sets panelWidth. params is still null here, so the updatePosition
        // call inside returns early and layoutSet stays false.
        refreshEntries();

        ImageView bubble = new ImageView(this); bubble.setImageResource(R.drawable.ic_phone_link);
        bubble.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bubble.setPadding(dp(16), dp(16), dp(16), dp(16));
        bubble.setContentDescription("展开手机互联入口"); ball = bubble;
        GradientDrawable ballBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF42474D, 0xFF171A1E});
        ballBg.setCornerRadius(dp(31)); ballBg.setStroke(dp(1), 0xFFA3A8AD); ball.setBackground(ballBg); ball.setElevation(dp(4));
        // A touch becomes a drag only after it moves more than 8dp from the down point on either
        // axis. A shorter touch toggles the panel on release.
        ball.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY; int startX, startY; boolean moved;
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX(); downY = event.getRawY(); startX = ballX; startY = ballY; moved = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getRawX() - downX) > dp(8) || Math.abs(event.getRawY() - downY) > dp(8)) {
                            moved = true;
                        }
                        if (moved) {
                            // While dragging is true, updatePosition moves the window without
                            // rebuilding root's children.
                            dragging = true;
                            ballX = startX + Math.round(event.getRawX() - downX);
                            ballY = startY + Math.round(event.getRawY() - downY);
                            clampBall(); updatePosition();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        if (moved) {
                            // Snap to the nearer screen edge and remember the position.
                            ballX = ballX < screenWidth / 2 ? dp(8) : screenWidth - ballSize - dp(8);
                            clampBall(); expanded = false; updatePosition();
                            getSharedPreferences("position", MODE_PRIVATE).edit()
                                    .putInt("x", ballX).putInt("y", ballY).apply();
                        } else { expanded = !expanded; updatePosition(); }
                        return true;
                    // A cancelled gesture keeps the current position but does not snap or save it.
                    case MotionEvent.ACTION_CANCEL: dragging = false; return true;
                }
                return true;
            }
        });

        // layoutSet is still false, so the updatePosition call below removes this child and
        // re-adds the ball in its final arrangement.
        root.addView(ball, new LinearLayout.LayoutParams(ballSize, ballSize));
        // WRAP_CONTENT lets the window grow when the panel opens. NOT_FOCUSABLE leaves key input
        // with the app underneath, and NOT_TOUCH_MODAL passes touches outside the window through
        // to it.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT; updatePosition();
        // updatePosition has already set children and coordinates, so the window appears correctly
        // laid out. entryVisible is only set once addView has returned.
        manager.addView(root, params);
        entryVisible = true;
    }

    /**
     * Rebuilds the tiles from a fresh probe. panelWidth is 16dp of padding plus 112dp per set bit,
     * where 112 is a 106dp tile plus two 3dp margins. For example, two bits give dp(240). An empty
     * mask also collapses the panel.
     */
    private void refreshEntries() {
        if (panel == null) return;
        int mask = AndroidProjectionProbe.mask(this);
        panel.removeAllViews();
        if ((mask & ProjectionAvailability.CARLIFE) != 0) entry(R.drawable.carlife_official, "CarLife", "com.baidu.carlifevehicle",
                "com.baidu.carlifevehicle.CarlifeActivity");
        if ((mask & ProjectionAvailability.CARPLAY) != 0) entry(R.drawable.carplay_oem, "CarPlay", "com.shihab.diplay.hudtest",
                "com.evvelin.xcertplay.DiPlayActivity");
        visibleMask = mask;
        panelWidth = dp(16 + Integer.bitCount(mask) * 112);
        if (mask == 0) expanded = false;
        // Clearing layoutSet makes the next layout pass re-add the panel with its new width.
        layoutSet = false; updatePosition();
    }

    private void entry(int iconResId, String label, String pkg, String cls) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER); item.setBackground(background(0xFF292D32, 0xFF666B70, 6));
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(106), dp(88));
        size.setMargins(dp(3), 0, dp(3), 0); panel.addView(item, size);
        ImageView icon = new ImageView(this); icon.setImageResource(iconResId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView text = new TextView(this); text.setText(label);
        text.setTextColor(0xFFFFFFFF); text.setTextSize(15); text.setGravity(Gravity.CENTER);
        item.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)));
        item.setContentDescription("打开 " + label);
        item.setOnClickListener(view -> launch(pkg, cls, label));
    }

    /**
     * The panel collapses before anything else. The gate is rechecked on every tap, and if it
     * fails the service stops, which removes the overlay in onDestroy.
     */
    private void launch(String pkg, String cls, String label) {
        expanded = false; updatePosition();
        if (VehicleLicenseGate.isHighTrim() || !VehicleLicenseGate.isAllowed(this, "CARLIFE_ENTRY")) {
            stopSelf(); return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(pkg, cls));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (RuntimeException unavailable) {
            Toast.makeText(this, label + " 尚未安装或无法启动", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the ball at least 8dp from the left and right edges and 24dp from the top and bottom.
     */
    private void clampBall() {
        ballX = Math.max(dp(8), Math.min(ballX, screenWidth - ballSize - dp(8)));
        ballY = Math.max(dp(24), Math.min(ballY, screenHeight - ballSize - dp(24)));
    }

    private void updatePosition() {
        if (root == null || params == null) return;
        // The panel opens to the left of the ball when the ball sits on the right half.
        boolean panelAtLeft = expanded && ballX >= screenWidth / 2;
        // Because of the dragging check, a drag across the middle never moves the panel to the
        // other side until the finger lifts.
        if (!dragging && (!layoutSet || layoutExpanded != expanded || layoutAtLeft != panelAtLeft)) {
            root.removeAllViews();
            if (panelAtLeft) root.addView(panel, new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(ball, new LinearLayout.LayoutParams(ballSize, ballSize));
            if (expanded && !panelAtLeft) root.addView(panel, new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutSet = true; layoutExpanded = expanded; layoutAtLeft = panelAtLeft;
        }
        // When the panel sits left of the ball, the window starts panelWidth further left so the
        // ball stays at ballX. For example, ballX 1850 with panelWidth 240 gives params.x 1610.
        // The cached flags are used so the offset matches the arrangement actually shown.
        params.x = ballX - (layoutExpanded && layoutAtLeft ? panelWidth : 0);
        params.y = ballY;
        // Before addView the root is not attached, and addView applies params itself at that
        // point.
        if (root.isAttachedToWindow()) manager.updateViewLayout(root, params);
    }
}

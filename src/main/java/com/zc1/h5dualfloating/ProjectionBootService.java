/*
 * Runs as a foreground service that polls once per second on the main thread. Each poll scans the
 * attached USB devices to record which phone type is connected, then passes the time elapsed since
 * onCreate to a ProjectionBootController. The controller gets device, settings and license state
 * through the Environment adapter built in onCreate, and acts through its launch and markHandled
 * methods. The poll chain ends with stopSelf when step reports it is finished or when any step
 * throws.
 */
package com.zc1.h5dualfloating;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.zc1.h5entry.AndroidProjectionProbe;
import com.zc1.h5entry.ProjectionUsbPhonePolicy;

public final class ProjectionBootService extends Service {
    /**
     * Notification channel id, used both to create the channel and to build the ongoing
     * notification.
     */
    private static final String CHANNEL = "h5_carlife_boot";

    /**
     * Bound to the main looper, so every poll, USB scan and controller step runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ProjectionBootController controller;

    /**
     * Either "carLife", "carPlay" or null. It is written only by observeAttachedPhone and read by
     * the Environment adapter.
     */
    private String attachedPhone;

    /**
     * Uptime in milliseconds from elapsedRealtime at creation. Each poll subtracts it to get the
     * elapsed time passed to step.
     */
    private long started;

    /**
     * A service started with startForegroundService must call startForeground soon after, which
     * onCreate does before anything else can fail.
     */
    static void start(Context context) {
        context.startForegroundService(new Intent(context, ProjectionBootService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "手机互联开机启动", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_phone_link).setContentTitle("正在进入手机互联")
                .setOngoing(true).build();
        startForeground(102, notification);
        // Uses elapsedRealtime, so the elapsed time keeps counting through deep sleep and ignores
        // wall-clock changes.
        started = SystemClock.elapsedRealtime();
        // Every callback reads live state when it is called, so each step sees current settings,
        // license and device conditions.
        controller = new ProjectionBootController(new ProjectionBootController.Environment() {
            @Override public String attachedPhone() { return attachedPhone; }
            @Override public boolean enabled() { return EntryStartup.enabled(ProjectionBootService.this); }
            @Override public String target() { return EntryStartup.target(ProjectionBootService.this); }
            @Override public String mode() { return EntryStartup.mode(ProjectionBootService.this); }
            @Override public int bootCount() {
                // Returns -1 when the global boot counter is absent.
                return Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            }
            @Override public int lastHandledBoot() { return EntryStartup.lastHandled(ProjectionBootService.this); }
            @Override public int availableMask() { return AndroidProjectionProbe.mask(ProjectionBootService.this); }
            // Ready only when the screen is interactive and the device is unlocked. A missing
            // manager also counts as not ready.
            @Override public boolean ready() {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                return power != null && power.isInteractive() && keyguard != null
                        && !keyguard.isDeviceLocked();
            }
            // All three license features must pass. FEATURE_WIRELESS is not required here.
            @Override public boolean authorized() {
                return VehicleLicenseGate.isAllowed(ProjectionBootService.this,
                        VehicleLicenseGate.FEATURE_ENTRY)
                        && VehicleLicenseGate.isAllowed(ProjectionBootService.this,
                        VehicleLicenseGate.FEATURE_USB_PHONE)
                        && VehicleLicenseGate.isAllowed(ProjectionBootService.this,
                        VehicleLicenseGate.FEATURE_USB_BOX);
            }
            // The exact value "carLife" selects one activity; any other value, including
            // "carPlay", selects the other.
            @Override public boolean launch(String phone) {
                try {
                    String packageName = "carLife".equals(phone) ? "com.baidu.carlifevehicle"
                            : "com.shihab.diplay.hudtest";
                    String className = "carLife".equals(phone) ? "com.baidu.carlifevehicle.CarlifeActivity"
                            : "com.evvelin.xcertplay.DiPlayActivity";
                    Intent intent = new Intent(Intent.ACTION_MAIN)
                            .setComponent(new ComponentName(packageName, className))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    return true;
                } catch (RuntimeException unavailable) {
                    // Any RuntimeException from startActivity, such as a missing activity, is
                    // logged by class name only and reported to the caller as false.
                    Log.w("H5CarLifeBoot", "projection not ready: "
                            + unavailable.getClass().getSimpleName());
                    return false;
                }
            }
            @Override public void markHandled(int bootCount) {
                EntryStartup.markHandled(ProjectionBootService.this, bootCount);
            }
        });
    }

    /**
     * Sets attachedPhone only when exactly one phone type is seen. Two devices of different types
     * clear it to null. When no matching device is found, it keeps its previous value.
     */
    private void observeAttachedPhone() {
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        if (usb == null) return;
        // Holds the phone type of the first qualifying device. Any later device must match it, or
        // the result is ambiguous.
        String observed = null;
        for (UsbDevice device : usb.getDeviceList().values()) {
            // The device class gives the starting values. Any interface below can turn on
            // forbidden or accessory, but never turns them off.
            boolean accessory = device.getDeviceClass() == UsbConstants.USB_CLASS_STILL_IMAGE;
            boolean forbidden = device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                    || device.getDeviceClass() == UsbConstants.USB_CLASS_HUB
                    || device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                UsbInterface usbInterface = device.getInterface(index);
                int interfaceClass = usbInterface.getInterfaceClass();
                if (interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                        || interfaceClass == UsbConstants.USB_CLASS_HUB
                        || interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                    forbidden = true;
                }
                if (interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE
                        || (interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
                        && usbInterface.getInterfaceSubclass() == 0x42
                        && usbInterface.getInterfaceProtocol() == 1)) {
                    accessory = true;
                }
            }
            // One forbidden interface rules out the whole device, even if another interface marks
            // it as an accessory.
            if (forbidden) continue;
            String target = ProjectionUsbPhonePolicy.target(
                    device.getVendorId(), device.getProductId(), accessory);
            // Maps the policy's target package back to a phone type. Unknown targets give null,
            // and that device is skipped.
            String phone = "com.baidu.carlifevehicle".equals(target) ? "carLife"
                    : "com.shihab.diplay.hudtest".equals(target) ? "carPlay" : null;
            if (phone == null) continue;
            // Example: one device maps to "carLife" and a second to "carPlay". attachedPhone
            // becomes null and the scan stops at once.
            if (observed != null && !observed.equals(phone)) {
                attachedPhone = null;
                return;
            }
            observed = phone;
        }
        if (observed != null) attachedPhone = observed;
    }

    /**
     * Removing before posting keeps only one poll chain running, even when the service is started
     * again.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(poll);
        handler.post(poll);
        // The system will not restart the service after it is killed, so a new start call is
        // needed.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Removes the pending poll so that no step runs after the service is destroyed.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(poll);
        stopForeground(true);
        super.onDestroy();
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            try {
                observeAttachedPhone();
                // Returns true once the controller is done. Otherwise the same runnable is posted
                // again one second later.
                boolean finished = controller.step(SystemClock.elapsedRealtime() - started);
                if (finished) stopSelf();
                else handler.postDelayed(this, 1_000L);
            } catch (RuntimeException failure) {
                // Any failure ends the startup attempt instead of retrying every second.
                Log.w("H5CarLifeBoot", "startup stopped: " + failure.getClass().getSimpleName());
                stopSelf();
            }
        }
    };
}

package com.zc1.h5dualfloating;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.zc1.h5entry.ProjectionAvailability;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Shared test set-up: the projector apps, a licence already verified, ordered broadcasts. */
public final class Fixtures {
    private Fixtures() { }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs one projector app with its exported activity through the package manager shadow. */
    public static void installProjector(String packageName, String activityName, boolean exported) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = activityName;
        activity.packageName = packageName;
        activity.exported = exported;
        shadowOf(context().getPackageManager()).addOrUpdateActivity(activity);
    }

    static void installProjectors() {
        installProjector(ProjectionAvailability.LIFE_PACKAGE, ProjectionAvailability.LIFE_ACTIVITY, true);
        installProjector(ProjectionAvailability.PLAY_PACKAGE, ProjectionAvailability.PLAY_ACTIVITY, true);
    }

    /**
     * Puts the gate in the state of an already verified licence: a licence file exists and the
     * cache holds the answers for that very file. Test code alone does this.
     */
    @SuppressWarnings("unchecked")
    static void licensed() throws Exception {
        File file = new File(context().getFilesDir(), VehicleLicenseGate.FILE_NAME);
        Files.write(file.toPath(), "H5L1.verified.before\n".getBytes(StandardCharsets.UTF_8));
        gateField("cachedModified").setLong(null, file.lastModified());
        gateField("cachedLength").setLong(null, file.length());
        Map<String, Boolean> cache = (Map<String, Boolean>) gateField("FEATURE_CACHE").get(null);
        cache.clear();
        cache.put(VehicleLicenseGate.FEATURE_ENTRY, true);
        cache.put(VehicleLicenseGate.FEATURE_USB_PHONE, true);
        cache.put(VehicleLicenseGate.FEATURE_USB_BOX, true);
    }

    private static Field gateField(String name) throws Exception {
        Field field = VehicleLicenseGate.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sends an ordered broadcast and returns "resultCode resultData" as its sender reads it. */
    static String ordered(String action, String... extras) {
        Intent intent = new Intent(action).setPackage(context().getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        String[] result = new String[1];
        context().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent received) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}

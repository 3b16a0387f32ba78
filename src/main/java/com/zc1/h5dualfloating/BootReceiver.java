package com.zc1.h5dualfloating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the floating entry and the projection boot launch once the unit has booted. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        FloatingService.start(context);
        ProjectionBootService.start(context);
    }
}

package com.zc1.h5dualfloating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Launcher activity and the floating entry notification's target. It asks for the overlay
 * permission while it is missing, else starts the floating entry, and then finishes.
 */
public final class ControlActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            FloatingService.start(this);
        }
        finish();
    }
}

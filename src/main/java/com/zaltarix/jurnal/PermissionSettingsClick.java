package com.zaltarix.jurnal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where the Bluetooth permission can be granted.
 */
public final class PermissionSettingsClick implements DialogInterface.OnClickListener {
    private final Activity activity;
    public PermissionSettingsClick(Activity activity) { this.activity = activity; }
    @Override public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }
}

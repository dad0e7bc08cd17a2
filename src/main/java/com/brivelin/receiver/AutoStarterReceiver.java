package com.brivelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.service.AutoUploadService;

/**
 * Check the Action and Fire Service if needed
 */
@SuppressWarnings("ALL") public class AutoStarterReceiver extends BroadcastReceiver {
    /**
     * The central instance must be initialized before stored session data can be restored.
     */
    @Override public void onReceive(Context context, Intent intent) {

        BriveLinCentral.getInstance().init(context);
        boolean loaded = BriveLinCentral.restoreData();

        // Without restored session data there is no signed-in user, so nothing is started.
        if (!loaded) {
            return;
            // return because we don't have active user sessions
        }

        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Only a boot broadcast starts the service, and only when photo upload is enabled.
            boolean autoUpload = BriveLinCentral.isPhotoUploadEnabled();

            if (autoUpload) AutoUploadService.startFrom(context);

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // nothing to do on media mount
        }
    }

}

package com.talvaria.android.vanguard;

import android.content.Context;

import com.talvaria.android.vanguard.devices.AsyncTaskUpdateDevice;
import com.talvaria.android.vanguard.settings.ServiceUpdateSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.ServiceGetUserInformation;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Helper class to perform initial tasks.
 *
 */
public class InitialTasks {

    private final String tag = InitialTasks.class.getSimpleName();

    private final Context appContext;

    private final AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener listener;

    /**
     * Default constructor.
     *
     * @param context  the app context.
     * @param listener the AsyncTaskUpdateDevice listener
     */
    public InitialTasks(Context context, AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener listener) {
        // Keeps the application context so the background tasks started below do not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // Work starts in the constructor, so creating an instance is enough to start all the
        // initial tasks.
        startInitialTasks();
    }

    private void startInitialTasks() {
        if (appContext == null) {
            return;
        }
        // Set that this is not the first run anymore
        ExternalLogger.d(appContext, tag, "We got the access_token from dashbaord - Set it as not the first run");
        // The first-run flag is cleared before any network task runs, so it stays cleared even if
        // those tasks fail.
        SettingsUtils.setIsFirstRun(appContext, false);

        // Fetch User Information
        ExternalLogger.v(appContext, tag, "Fetch User Information");
        // Fetching user info, updating settings and updating the device are started one after
        // another with no waiting between them.
        ServiceGetUserInformation.start(appContext);

        // Update Settings from the server
        ExternalLogger.v(appContext, tag, "Update Settings from Server");
        ServiceUpdateSettings.updateSettings(appContext);

        // Update device
        ExternalLogger.d(appContext, tag, "AsyncTaskUpdateDevice launching");
        (new AsyncTaskUpdateDevice(appContext, listener)).execute();
    }
}

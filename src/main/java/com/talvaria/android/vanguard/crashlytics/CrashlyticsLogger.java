/*
 * Turns on crash reporting through Firebase Crashlytics and writes a log line once it is on.
 */
package com.talvaria.android.vanguard.crashlytics;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Crash reporting to Firebase Crashlytics.
 */
public class CrashlyticsLogger {

    public static void initialize(Context context) {
        // Crashlytics keeps this flag across app launches.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        ExternalLogger.i(context, "CrashlyticsLogger", "Crash reporting initialized");
    }
}

/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics is not served here): a crash reporting
 * service, so it collects and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Nothing is collected or sent by this stand-in.
    }
}

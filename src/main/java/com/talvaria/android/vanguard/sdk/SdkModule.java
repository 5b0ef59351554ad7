/*
 * Base for an app-wide singleton that keeps only the application context. Subclasses assign the
 * shared static instance, and both initialize overloads here are empty.
 */
package com.talvaria.android.vanguard.sdk;

import android.app.Activity;
import android.content.Context;

public abstract class SdkModule {

    protected static SdkModule instance;

    protected final Context context;

    protected SdkModule(Context context) {
        // Keeping the application context rather than the passed one stops the module from holding
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    protected static SdkModule getInstance() {
        return instance;
    }

    public static void initialize(final Context context) {

    }

    public static void initialize(final Activity activity) {

    }
}

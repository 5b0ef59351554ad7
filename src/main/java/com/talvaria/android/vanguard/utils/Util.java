/*
 * Static helpers that check Google Play services availability, format the current thread's stack
 * as text, and start a service only when the intent names a Service class.
 */
package com.talvaria.android.vanguard.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Util {

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it asks the library to make
     * them available and returns false at once, without waiting for the outcome.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);
            return false;
        }
        return true;
    }

    /**
     * Each frame goes on its own line, indented by four spaces.
     */
    public static String dumpStack() {
        StringBuilder stackString = new StringBuilder(0);
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement i : stack) {
            stackString.append("    ")
                    .append(i)
                    .append("\n");
        }
        return stackString.toString();
    }

    public static void startService(Context context, Intent intent) {
        try {
            // Null intents, intents without a component, and components whose class is not a
            // Service subclass are ignored. A class that cannot be found is printed and ignored,
            // and the service starts through the application context.
            if (intent != null && intent.getComponent() != null
                    && Service.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                context.getApplicationContext().startService(intent);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}

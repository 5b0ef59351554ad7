/*
 * Writes verbose "AutoStart" log lines for the activity recognition classes. Each line is numbered
 * with a four-digit counter and tagged with the sender's simple class name, and writeLogFor is the
 * only entry point outside the class.
 */
package com.talvaria.android.vanguard.autostart.activity;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

// logger to separate the autostart events better


class ActivityLogger {
    /**
     * Starts at -1 so the first line reads 0000, and it is independent of AutoStartLogger's
     * counter.
     */
    private static int counter = -1;

    private static void writeLog(Context context, Class classType, String message) {
        counter++;
        String logMessage = String.format(LocaleUtils.getLocale(), "%04d  %s: %s", counter, classType.getSimpleName(), message);
        ExternalLogger.v(context, "AutoStart", logMessage);
    }

    static void writeLogFor(Context context, Object sender, String message) {
        writeLog(context, sender.getClass(), message);
    }
}

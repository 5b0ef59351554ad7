/*
 * Catches uncaught exceptions and writes them to the external log with extra context, then may
 * pass them on to the handler that was the default when this one was built. The context gathered
 * is the package name and version, plus either "Screen off" or the first running process name.
 * That process name is added only when the GET_TASKS permission is granted. Each context step sits
 * in its own try block, so a failure there still lets the crash be logged.
 */
package com.talvaria.android.vanguard.logging;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.List;

public class VANGUARDUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final boolean suppressDefault;

    /**
     * Captured in the constructor, so it is whatever handler was the default before this one was
     * created.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public VANGUARDUncaughtExceptionHandler(final Context parentContext, final boolean suppressDefaultExceptionHandler) {
        // Keeps the application context rather than the caller's own context.
        this.context = parentContext.getApplicationContext();
        this.suppressDefault = suppressDefaultExceptionHandler;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private String getForegroundAppName() {
        final ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks whether this app's own package holds GET_TASKS; without it the method returns
        // null and no app name is logged.
        final boolean permission_GRANTED = this.context.getPackageManager().checkPermission(android.Manifest.permission.GET_TASKS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (permission_GRANTED) {
            List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
            // Takes the first entry that getRunningAppProcesses returns.
            return info.get(0).processName;
        } else {
            return null;
        }
    }

    @Override
    public void uncaughtException(final Thread paramThread, final Throwable exception) {
        // Try to add in some more information about the state of the application before we crash
        String additionalExceptionDetails = "";

        try {
            final String packageName = this.context.getPackageName();
            final PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
            additionalExceptionDetails += "\n" + packageName + ", v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }

        try {
            final PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

            // When the screen is off, no foreground lookup is made.
            if (!powerManager.isInteractive()) {
                additionalExceptionDetails += "\nScreen off";
            } else {
                final String foreGroundAppName = getForegroundAppName();

                if (foreGroundAppName != null) {
                    additionalExceptionDetails += "\nForeground app: " + foreGroundAppName;
                }
            }
        } catch (Exception ex) { }

        ExternalLogger.ex(this.context, String.format("VANGUARD Uncaught exception handler caught exception%s", additionalExceptionDetails), exception);

        // When suppressDefault is true, the previous default handler never runs.
        if (!suppressDefault) {
            this.defaultHandler.uncaughtException(paramThread, exception);
        }
    }
}

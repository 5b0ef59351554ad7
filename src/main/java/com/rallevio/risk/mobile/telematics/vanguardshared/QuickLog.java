/*
 * Appends timestamped, tagged lines to data/vanguardQuick.log under the app's external files
 * directory, creating the folder and file when they are absent; a failed creation is only reported
 * as a warning. It also shows short toasts, either alone or together with a log entry. toastLog
 * posts its work to the main looper, so callers on any thread can use it; both the toast and the
 * file write then run on the main thread, toast first.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.ThreadSafeToast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

// Quick log is a convenient class to have direct access to a simple log file, vanguardQuick.log.
public class QuickLog {

    private static final String TAG = "QuickLog";

    private static final String filename = "/data/vanguardQuick.log";

    public static void log(Context context, String tag, String message) {
        File folder = new File(context.getExternalFilesDir(null) + "/data");
        File file = new File(context.getExternalFilesDir(null) + "/data/vanguardQuick.log");
        try {
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    ExternalLogger.w(context, TAG, folder.getAbsolutePath() + " was not created.");
                }
            }
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    ExternalLogger.w(context, TAG, file.getAbsolutePath() + " was not created.");
                }
            }
            // Produces month-day-year, a literal T, then hours, minutes, seconds and milliseconds
            // with an offset like +0100. Locale.US keeps the digits and pattern fixed whatever the
            // device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy 'T'HH:mm:ss.SSSZ", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String dateString = simpleDateFormat.format(Long.valueOf(Calendar.INSTANCE.currentTime()));
            // Opening in append mode adds each entry to the end. Closing the writer after every
            // line flushes it, so each call leaves a complete line in the file.
            BufferedWriter logWriter = new BufferedWriter(new FileWriter(file, true));
            logWriter.append(String.format(LocaleUtils.getLocale(), "%s %s : %s", dateString, tag, message));
            logWriter.newLine();
            logWriter.close();
        } catch (IOException e) {
            e.getMessage();
        }
    }

    public static void toast(final Context context, final String msg) {
        ThreadSafeToast.toast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toastLog(final Context context, final String tag, final String msg) {
        // The application context is captured so the posted Runnable does not hold on to the
        // caller's context, such as an activity, until it runs.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                log(appContext, tag, msg);
            }
        });
    }
}

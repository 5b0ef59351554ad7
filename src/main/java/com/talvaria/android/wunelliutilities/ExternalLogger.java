/*
 * Writes log rows to one file per day in the app's internal files directory and, optionally, to
 * standard output, and can send those files by e-mail. All configuration lives in static fields:
 * setLogLevel sets the threshold, and updateSettings reads the SDK settings for outputs and
 * retention. Each level method filters by that threshold and then calls appendLog. appendLog
 * builds today's file path, creates the file if needed, starts a background cleanup of expired
 * files and appends one pipe-separated row. listLogFiles's name pattern ties together the writing,
 * cleanup, deletion and e-mail paths.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Logs to daily log files in the application's files directory and optionally to the console.
 */
public class ExternalLogger {

    private static boolean logToLogcat = true;

    /**
     * Stays false until updateSettings runs, so until then no method writes to a file, not even
     * ex.
     */
    private static boolean logToFile;

    /**
     * Read by every level method to decide whether to echo the row through printToConsole.
     */
    private static boolean logToConsole = false;

    /**
     * Starts at 0, below ERROR (1), so e, w, i, d and v are silent until setLogLevel raises it; ex
     * does not check it.
     */
    private static int logLevel;

    /**
     * Defaults to 999 days and 99 days; both stay at these values until updateSettings replaces
     * them through setRetentionPolicy.
     */
    private static long keepLogFileDays = 999;

    private static int externalLogFileDaysBack = 99;

    /**
     * Higher numbers are more verbose; a call is written when its level is at or below logLevel.
     */
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;

    public static final String LOG_FILENAME = "vanguard";

    private static final String logTag = ExternalLogger.class.getSimpleName();

    /**
     * Produces the date part of the daily file name; its pattern has to agree with REGEX_DATE, or
     * listLogFiles will not find the files.
     */
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", LocaleUtils.getLocale());

    /**
     *
     * @param  logLevel level to log at
     * @return true if logging at that level is enabled
     */
    public static boolean willLog(int logLevel) {
        // For example, with logLevel 3 (INFO), willLog(2) is true and willLog(4) is false.
        return ExternalLogger.logLevel >= logLevel;
    }

    /**
     * Call setLogLevel first: the non-debug branch turns on file output whenever logLevel is above
     * 0, whatever the LOG_TO_FILE setting says.
     */
    public static void updateSettings(Context context) {
        logToConsole = SdkSettingUtil.getBooleanSetting(context, SdkSetting.LOG_TO_CONSOLE);

        long logDays = SdkSettingUtil.getLongSetting(context, SdkSetting.KEEP_LOG_FILE_DAYS);

        int externalDaysBack = SdkSettingUtil.getIntegerSetting(context, SdkSetting.EXTERNAL_LOG_FILE_DAYS_BACK);
        ExternalLogger.setRetentionPolicy(logDays, externalDaysBack);

        // A debug-key build always writes to both logcat and file, ignoring LOG_TO_LOGCAT and
        // LOG_TO_FILE.
        if(SystemUtils.isUsingDebugKey(context)) {
            ExternalLogger.setLogOutputs(true, true);
        } else {
            boolean logOutput = (logLevel > 0 || SdkSettingUtil.getBooleanSetting(context, SdkSetting.LOG_TO_FILE));
            ExternalLogger.setLogOutputs(SdkSettingUtil.getBooleanSetting(context, SdkSetting.LOG_TO_LOGCAT), logOutput);
        }
    }

    /**
     * @param context
     * @return true if log file was deleted, false otherwise.
     */
    public static boolean deleteLog(Context context) {
        boolean showToast =  SdkSettingUtil.getBooleanSetting(context, SdkSetting.IS_SHOW_TOAST);
        // The daily files that appendLog writes are found by listLogFiles.
        ArrayList<File> logs = listLogFiles(context);
        // Files that fail to delete stay on disk and are only reported through w, which itself
        // writes into today's log file.
        if (!logs.isEmpty()) {
            for (File file : logs) {
                if (!file.delete()) {
                    w(context, logTag, file.getAbsolutePath() + " was not deleted.");
                }
            }
            if (showToast) {
                ThreadSafeToast.toast(context, context.getResources().getString(R.string.log_delete), Toast.LENGTH_LONG);
            }
            // Returns true whenever log files existed, even when delete() failed and only a warning
            // was written.
            return true;
        } else {
            if (showToast) {
                ThreadSafeToast.toast(context, context.getResources().getString(R.string.no_logs_to_delete), Toast.LENGTH_LONG);
            }
        }
        return false;
    }

    /**
     * Writes whenever file or console output is on, regardless of logLevel. The message goes in as
     * an e row, followed by a separate ex row that holds the stack trace.
     */
    public static void ex(Context context, String message, Throwable e) {
        if (context == null) return;
        String name = getContextName(context);

        if (logToFile) {
            appendLog(context, ExternalLogger.ERROR, name, message);
        }

        if (logToFile) {
            // Level 0 is the code levelTag turns into "ex", so the trace can be told apart from
            // the message row above it.
            appendLog(context, 0, "Exception", Log.getStackTraceString(e));
        }

        if (logToConsole) {
            printToConsole(context, name, message);
        }
    }

    /**
     * Same as the two-argument form, but uses the given tag; a null tag falls back to the
     * context's class name.
     */
    public static void ex(Context context, String tag, String message, Throwable e) {
        if (context == null) return;
        if (tag == null) {
            tag = getContextName(context);
        }

        if (logToFile) {
            appendLog(context, ExternalLogger.ERROR, tag, message);
        }

        if (logToFile) {
            appendLog(context, 0, "Exception", Log.getStackTraceString(e));
        }

        if (logToConsole) {
            printToConsole(context, tag, message);
        }
    }

    /**
     * Pattern shared by every level method: return at once on a null context, compare logLevel
     * with the method's own level, then send the same tag and message to the file and/or the
     * console.
     */
    public static void e(Context context, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.ERROR) {
            String name = getContextName(context);

            if (logToFile) {
                appendLog(context, ExternalLogger.ERROR, name, message);
            }

            if (logToConsole) {
                printToConsole(context, name, message);
            }
        }
    }

    /**
     * Returns the simple class name, e.g. "MainActivity" for an activity of that class. Callers
     * have already returned on a null context, so the empty-string branch is not reached through
     * them.
     */
    private static String getContextName (Context context) {
        String name = "";

        if (context != null) {
            name = context.getClass().getSimpleName();
        }

        return name;
    }

    public static void e(Context context, String tag, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.ERROR) {
            // A null tag would otherwise be written into the row as the text "null".
            if (tag == null) {
                tag = getContextName(context);
            }

            if (logToFile) {
                appendLog(context, ExternalLogger.ERROR, tag, message);
            }

            if (logToConsole) {
                printToConsole(context, tag, message);
            }

        }
    }

    /**
     * Needs logLevel of at least 2.
     */
    public static void w(Context context, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.WARNING) {
            String name = getContextName(context);

            if (logToFile) {
                appendLog(context, ExternalLogger.WARNING, name, message);
            }

            if (logToConsole) {
                printToConsole(context, name, message);
            }
        }
    }

    public static void w(Context context, String tag, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.WARNING) {
            if (tag == null) {
                tag = getContextName(context);
            }

            if (logToFile) {
                appendLog(context, ExternalLogger.WARNING, tag, message);
            }

            if (logToConsole) {
                printToConsole(context, tag, message);
            }
        }
    }

    /**
     * Needs logLevel of at least 3; INFO rows get the "i" tag through levelTag's default case.
     */
    public static void i(Context context, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.INFO) {

            String name = getContextName(context);

            if (logToFile) {
                appendLog(context, ExternalLogger.INFO, name, message);
            }

            if (logToConsole) {
                printToConsole(context, name, message);
            }
        }
    }

    public static void i(Context context, String tag, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.INFO) {
            if (tag == null) {
                tag = getContextName(context);
            }

            if (logToFile) {
                appendLog(context, ExternalLogger.INFO, tag, message);
            }

            if (logToConsole) {
                printToConsole(context, tag, message);
            }
        }
    }

    /**
     * Needs logLevel of at least 4.
     */
    public static void d(Context context, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.DEBUG) {
            String name = getContextName(context);

            if (logToFile) {
                appendLog(context, ExternalLogger.DEBUG, name, message);
            }

            if (logToConsole) {
                printToConsole(context, name, message);
            }
        }
    }

    public static void d(Context context, String tag, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.DEBUG) {
            if (tag == null) {
                tag = getContextName(context);
            }

            if (logToFile) {
                appendLog(context, ExternalLogger.DEBUG, tag, message);
            }

            if (logToConsole) {
                printToConsole(context, tag, message);
            }
        }
    }

    /**
     * Needs logLevel of at least 5, the highest defined level.
     */
    public static void v(Context context, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.VERBOSE) {
            String name = getContextName(context);

            if (logToFile) {
                appendLog(context, ExternalLogger.VERBOSE, name, message);
            }

            if (logToConsole) {
                printToConsole(context, name, message);
            }
        }
    }

    public static void v(Context context, String tag, String message) {
        if (context == null) return;
        if (ExternalLogger.logLevel >= ExternalLogger.VERBOSE) {
            if (tag == null) {
                tag = getContextName(context);
            }

            if (logToFile) {
                appendLog(context, ExternalLogger.VERBOSE, tag, message);
            }

            if (logToConsole) {
                printToConsole(context, tag, message);
            }
        }
    }

    /**
     * set log outputs
     *
     * @param logToLogcat value for the logcat flag
     * @param logToFile if true then output to file
     */
    private static void setLogOutputs(boolean logToLogcat, boolean logToFile) {
        // Called from updateSettings, the only caller in this class.
        ExternalLogger.logToLogcat = logToLogcat;
        ExternalLogger.logToFile = logToFile;
    }

    /**
     * set the retention period in days and the number of external log days you want to keep.
     * @param logFileDays the number of days a local log file should be saved for.
     * @param externalLogFileDays the number of days to look back for external logs.
     */
    private static void setRetentionPolicy(long logFileDays, int externalLogFileDays) {
        // No range check: keepLogFileDays is used as-is by the next cleanup, and
        // externalLogFileDaysBack by later calls to getExternalLogFileTimelimit.
        ExternalLogger.keepLogFileDays = logFileDays;
        ExternalLogger.externalLogFileDaysBack = externalLogFileDays;
    }

    /**
     * set the log level
     * @param logLevel the level to log down to
     */
    public static void setLogLevel(int logLevel) {
        // Raising it from 0 also makes updateSettings enable file output on non-debug builds.
        ExternalLogger.logLevel = logLevel;
    }

    private static void printToConsole(Context context, String tag, String msg) {
        // Row format is "MM-dd HH:mm:ss.SSS tag: msg"; a new formatter is built on each call.
        SimpleDateFormat last = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", LocaleUtils.getLocale());
        String date = last.format(new Date());
        System.out.println(date + " " + tag + ": " + msg);
    }

    /**
     * Creates a new log file everyday. These are the functions to do that
     */

    /**
     * @return vanguard_yyyymmdd.log
     *
     */
    public static String getLogFileFullPath(Context context) {
        // Result is "<files dir>/vanguard_<yyyyMMdd>.log" for the current day. Rows written after
        // midnight therefore go into a new file, and that file's creation triggers cleanup.
        String folder = getLogFolder(context);

        StringBuilder logFullPath = new StringBuilder();
        logFullPath.append(folder).append("/");
        logFullPath.append(LOG_FILENAME).append("_");
        logFullPath.append(fileDateFormat.format(

        java.util.Calendar.getInstance().getTime()));
        logFullPath.append(".log");

        return logFullPath.toString();
    }

    public static String getLogFolder(Context context) {
        // Uses the application context, so every caller gets the same internal directory whatever
        // Context it passes.
        return context.getApplicationContext().getFilesDir().getPath();
    }

    /**
     * @param context
     * @return all the existing log files
     */
    public static ArrayList<File> listLogFiles(Context context) {
        // Returns an empty list, never null, when the directory cannot be listed (listFiles
        // returns null) or holds no matching files.
        File file = new File(ExternalLogger.getLogFolder(context)); // this will be our logging dir
        File[] logFiles = file.listFiles(); // get all files in that dir

        ArrayList<File> logs = new ArrayList<File>(0);

        if (logFiles != null) {
            for (File logFile : logFiles) {
                // log file name in the form <LOG_FILE>_<date>.log
                if (logFile.getName().matches(LOG_FILENAME + "_" + REGEX_DATE + ".log")) {
                    logs.add(logFile);
                }
            }
        }

        return logs;
    }

    /**
     * @param context
     * @return a calendar time corresponding to the {@link #externalLogFileDaysBack} days looking back
     */
    public static long getExternalLogFileTimelimit(Context context) {
        // Today's date and time minus externalLogFileDaysBack calendar days, as epoch
        // milliseconds; with the default of 99 that is 99 days ago.
        java.util.Calendar timeLimit = new GregorianCalendar();
        timeLimit.add(java.util.Calendar.DATE, -externalLogFileDaysBack);

        Date timeLimitDate = timeLimit.getTime();
        return timeLimitDate.getTime();
    }

    public static ArrayList<File> getExternalLogs(Context context, String externalLogs) {

        ArrayList<File> logs = new ArrayList<File>(0);
        try {

            // Names are not trimmed: "a.log, b.log" yields the files "a.log" and " b.log". A null
            // string throws NullPointerException, which the catch does not cover.
            String[] externalFilesList = externalLogs.split(",");

            for (String name : externalFilesList) {
                File ext = new File(name);
                logs.add(ext);
            }
        } catch (Resources.NotFoundException nf) {
        }

        return logs;
    }

    /**
     * @param context
     * @param recipient
     * @param subject
     * @param body
     * @param uploadKey key data used to encrypt the zip log file
     * @param externalLogs files to include in the zip log file
     */
    public static void emailLog(Context context, String recipient, String subject, String body, int[] uploadKey, String externalLogs) {
        // Does nothing beyond this info line when no daily log file exists; external logs alone do
        // not trigger an e-mail.
        i(context, "Sending Logs by e-mail...");

        ArrayList<File> logs = listLogFiles(context);

        if (logs != null && logs.size() > 0) {

            //Create a zip file
            final File zipLog = new File(ExternalLogger.getLogFolder(context) + "/" + LOG_FILENAME + "_" + Calendar.INSTANCE.currentTime() + ".zip");

            // add the default TEXT log and the external logs to the zip file
            CompressEncryptUtils.archiveFilesAndDirectories(context, logs, getExternalLogs(context, externalLogs), zipLog,
                    CompressEncryptUtils.getUploadKey(context, uploadKey), true);

            //Send it via email
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The zip is attached as a stream; the type string is what chooser apps use to filter.
            emailIntent.setType("plain/text");
            // The authority must equal the FileProvider authority declared for this package, or
            // getUriForFile throws IllegalArgumentException.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", zipLog));
            // Lets the app chosen from the chooser read the zip's content URI without holding
            // storage permission.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            // Starts an activity from the given context. The zip is left on disk; deleteZipLog
            // removes it.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.sending_email)));
        }
    }

    public static boolean deleteZipLog(Context context, String zipLogPath) {
        File zipLog = new File(zipLogPath);

        if (zipLog.exists()) {
            if (!zipLog.delete()) {
                w(context, logTag, zipLog.getAbsolutePath() + " was not deleted.");
            }
            // Returns true whenever the file existed, even if delete failed and only a warning was
            // logged.
            return true;
        }
        return false;
    }

    /**
     * Accepts years 1900–2099, months 01–12 and days 01–31. Day and month are not checked against
     * each other, so 20230231 matches.
     */
    final private static String REGEX_YEAR = "(19|20)\\d\\d";

    final private static String REGEX_MONTH = "(0[1-9]|1[012])";

    final private static String REGEX_DAY = "(0[1-9]|[12][0-9]|3[01])"; // 32 will display false

    /**
     * Eight digits in yyyyMMdd order, the same layout fileDateFormat writes.
     */
    private final static String REGEX_DATE = REGEX_YEAR + REGEX_MONTH + REGEX_DAY;

    /**
     * @param context
     * A background thread checks the expiry of logs and deletes them
     */
    private static void deleteExpiredLogs(final Context context) {

        // Runs on its own thread, so the appendLog call that triggered it returns without waiting
        // for file deletion.
        Thread deleteLogs = new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds its own yyyyMMdd formatter for this thread instead of using the shared
                // static one.
                SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", LocaleUtils.getLocale());

                ArrayList<File> logs = listLogFiles(context);

                Date currentDate = new Date();

                if (logs != null && logs.size() > 0) {
                    for (File log : logs) {
                        try {
                            // Every file from listLogFiles already matched this date pattern in
                            // full, so find succeeds. If it ever failed, group() would throw
                            // IllegalStateException, caught below.
                            Pattern regex = Pattern.compile(REGEX_DATE);
                            Matcher regexMatcher = regex.matcher(log.getName());
                            if (!regexMatcher.find()) {
                                w(context, logTag, regexMatcher.toString() + " was not found.");
                            }

                            String sLogDate = regexMatcher.group();

                            if (sLogDate != null && !sLogDate.isEmpty()) {

                                try {
                                    Date logFileDate = fileDateFormat.parse(sLogDate);
                                    // Example with keepLogFileDays 7: the limit is 604,800,000 ms,
                                    // and a file's date parses to midnight. A file dated 7 days
                                    // ago is then 7 days plus today's elapsed time old and is
                                    // deleted. A file dated 6 days ago is kept, ignoring
                                    // daylight-saving shifts.
                                    long MILLISECONDS_PER_DAY = 24L * 60 * 60 * 1000;

                                    // Check if the logFileData is older than the number of days set with keepLogFileDays
                                    if (currentDate.getTime() - logFileDate.getTime() > keepLogFileDays * MILLISECONDS_PER_DAY) {
                                        // The file is too old, so we delete it :-(
                                        if (!log.delete()) {
                                            w(context, logTag, log.getAbsolutePath() + " was not deleted.");
                                        }
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IllegalStateException e) {
                            // Logged through ex, which writes into today's log file from this
                            // background thread.
                            ex(context, logTag, "Unable to match the regex for log deletition.", e);
                        }
                    }
                }
            }
        });

        deleteLogs.start();
    }

    private static void appendLog(Context context, int logLevel, String tag, String msg) {
        try {
            // Computed on every call, so the first row after midnight lands in the new day's file.
            File logFile = new File(getLogFileFullPath(context));

            if (!logFile.exists()) {
                try {
                    // Cleanup starts only on the branch where today's file did not yet exist,
                    // normally once per new daily file.
                    if (!logFile.createNewFile()) {
                        e(context, logTag, logFile.getAbsolutePath() + " was not created.");
                    }
                    // delete expired logs
                    deleteExpiredLogs(context);
                }
                catch (IOException e) {
                    ex(context, logTag, "{ appendLog() : I/O Exception }", e);
                }
                catch (SecurityException e) {
                    ex(context, logTag, "{ appendLog() : Security Exception }", e);
                }
            }

            // true to open the file in append mode
            FileWriter logWriter = new FileWriter(logFile.getAbsolutePath(), true);

            // Write the string to the file
            try {
                // Have the date in the entries to make sense of them
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", LocaleUtils.getLocale());
                // The Z suffix adds the UTC offset, so rows stay comparable across time-zone
                // changes.
                String date = dateFormat.format(new Date());

                // columns are separated with a pipe '|'
                StringBuilder logMsg = new StringBuilder();
                // Resulting row, e.g. "w|<yyyy-MM-dd HH:mm:ss.SSS+zone>|MyTag|message".
                logMsg.append(levelTag(logLevel)).append("|"); // v for Verbose, d for Debug, w for Warning, e for Error, ex for Exception
                logMsg.append(date).append("|");
                logMsg.append(tag).append("|");
                logMsg.append(msg).append("\n");

                // We write the row
                logWriter.write(logMsg.toString());
            } catch (IOException e1) {
                ex(context, logTag, "{ appendLog() : I/O Exception }", e1);
            } finally {
                // Close the file
                logWriter.close();
            }
        } catch (Exception e2) {
            // failures while writing the log are ignored
        }
    }


    /**
     * @param logLevel
     * @return v for Verbose, d for Debug, w for Warning, e for Error, ex for Exception otherwise i.
     */
    private static String levelTag(int logLevel) {
        // Maps ERROR, WARNING, DEBUG and VERBOSE to e, w, d and v, and 0 to ex. INFO (3) and any
        // other value fall through to "i".
        String tag = "i";
        switch (logLevel) {
            case VERBOSE:
                tag = "v";
                break;
            case DEBUG:
                tag = "d";
                break;
            case WARNING:
                tag = "w";
                break;
            case ERROR:
                tag = "e";
                break;
            case 0: // internal error
                tag = "ex";
                break;
        }
        return tag;
    }
}

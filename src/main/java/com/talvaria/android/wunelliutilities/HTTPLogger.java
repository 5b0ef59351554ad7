/*
 * Times one HTTP request and logs its request text, response text and elapsed time as a single
 * info message. Callers go through the static helpers, which do nothing for a null logger:
 * logStart records the request and marks the timer, and logStop stores the response, reads the
 * elapsed time and logs the summary, so logStop must follow logStart for the timing to cover the
 * request.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;

public class HTTPLogger
{
    private final Context context;
    private String request;
    private String response;
    private final ElapsedTimer timer;
    private double elapsedMillis;

    public HTTPLogger(Context context)
    {
        // The application context is kept so the logger does not hold a shorter-lived context such
        // as an activity.
        this.context = context.getApplicationContext();
        timer = new ElapsedTimer();
    }

    private void logSummary()
    {
        // Null request or response text prints as empty; the elapsed time gets two decimals,
        // formatted with the locale from LocaleUtils.
        ExternalLogger.i(context, String.format(LocaleUtils.getLocale(), "Request:\n%s\nResponse:\n%s\nElapsed Time: %.2f milliseconds", nullToEmpty(request), nullToEmpty(response), elapsedMillis));
    }

    private String nullToEmpty(String value)
    {
        if (value == null)
            return "";
        return value;
    }

    private void startRequest(String requestResource)
    {
        request = requestResource;
        timer.markStart();
    }

    private void finishRequest(String result)
    {
        response = result;
        elapsedMillis = timer.getElapsedTime();
        logSummary();
    }

    public static void logResult(Context c, HTTPLogger logger, String result)
    {
        // Logs the response body on its own, only when both logger and result are non-null; the
        // logger's stored state is not used.
        if (logger != null && result != null)
            ExternalLogger.i(c, String.format(LocaleUtils.getLocale(), "Response Data:\n%s\n", result));
    }

    public static void logStart(HTTPLogger logger, String requestResource)
    {
        if (logger != null)
            logger.startRequest(requestResource);
    }

    public static void logStop(HTTPLogger logger, String result)
    {
        if (logger != null)
            logger.finishRequest(result);
    }

    /**
     * Sets the request text up front but does not start the timer; a later logStart replaces the
     * text and starts timing.
     */
    public HTTPLogger(Context context, String request)
    {
        this.context = context.getApplicationContext();
        this.request = request;
        timer = new ElapsedTimer();
    }
}

/*
 * Writes verbose log lines under the "AutoStart" tag for the autostart classes. Each line carries
 * a four-digit sequence number and the sender's simple class name, and writeLogFor gets that class
 * from the sender object and passes it to writeLog.
 */
package com.talvaria.android.vanguard.autostart;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

// logger to separate the autostart events better
class AutoStartLogger 
{    
	/**
	 * Starts at -1 so the first message is numbered 0000, and the count is shared by every caller
	 * in the process.
	 */
	private static int counter = -1;

	static void writeLog(Context context, Class classType, String message)
	{
		counter++;
		String logMessage = String.format(LocaleUtils.getLocale(), "%04d  %s: %s", counter, classType.getSimpleName(), message);
	    ExternalLogger.v(context, "AutoStart", logMessage);
	}
	
	static void writeLogFor(Context context, Object sender, String message)
	{
		writeLog(context, sender.getClass(), message);
	}	
}

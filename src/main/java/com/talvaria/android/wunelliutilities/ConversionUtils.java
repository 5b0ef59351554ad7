package com.talvaria.android.wunelliutilities;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ConversionUtils {

    private static final String logTag = ConversionUtils.class.getSimpleName();

    /**
     * The UTC form sent to the server, which UTCToEpoch reads back, e.g. 2024-05-01T07:30:00.000.
     */
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Local time with its offset, e.g. 2024-05-01T08:30:00.000+0100; callers take the offset from
     * the last five characters.
     */
    private static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The international mile, exactly 1609.344 metres.
     */
    private static final double METERS_PER_MILE = 1609.344;

    /**
     * Parses a UTC date in the given format. Text after the parsed part is ignored; an
     * unparseable date is logged and gives 0.
     */
    public static long UTCToEpoch(Context context, String utc, String format) {
        // A new format per call, since SimpleDateFormat is not thread-safe; Locale.US keeps digits
        // ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        // The pattern may carry no zone, so without this the text would be read in the device
        // zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(utc).getTime();
        } catch (ParseException e) {
            ExternalLogger.ex(context, logTag, "Cannot parse UTC date " + utc, e);
            return 0;
        }
    }

    public static String EpochToUtc(Long epoch) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Long is formatted as epoch milliseconds, e.g. 0 gives 1970-01-01T00:00:00.000.
        return dateFormat.format(epoch);
    }

    public static String EpochToLocalTime(long epoch, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(LOCAL_TIME_FORMAT, Locale.US);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(epoch);
    }

    public static double MetersToMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    public static double MPSToMPH(double metersPerSecond) {
        // E.g. 10 m/s is 36000 / 1609.344, about 22.37 mph.
        return metersPerSecond * 3600 / METERS_PER_MILE;
    }

    public static double MPSToKPH(double metersPerSecond) {
        // 3.6 is 3600 seconds per hour over 1000 metres per km, so 10 m/s is 36 km/h.
        return metersPerSecond * 3.6;
    }

    /**
     * 3725 gives "1:02:05".
     */
    public static String SecondsToHMSString(long seconds) {
        // Hours do not wrap at 24, e.g. 90000 gives 25:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}

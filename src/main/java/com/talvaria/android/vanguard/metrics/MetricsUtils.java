/*
 * Stores and reads per-journey metric rows through a content provider, with location fixes kept as
 * rows named by LNTMetricType.PULSE whose value is a comma-separated string. Rows are written in
 * one of two ways. insertMetric and insertMetricWithDate write one row at a time.
 * recordSingleLocation and recordSingleMetric buffer rows in pendingMetrics, which is handed to
 * ServiceInsertMetrics for a background bulk insert at 100 rows and flushed synchronously by
 * insertRemainingMetrics at the end. Reads go through getAllMetricDataForJourney, whose results
 * getLocations filters and parseLocation turns back into Location objects, and
 * deleteLocationsFromEndOfJourney trims trailing location rows that fall inside the autostop
 * window.
 */
package com.talvaria.android.vanguard.metrics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MetricsUtils
{
    private static final String logTag = MetricsUtils.class.getSimpleName();

    /**
     * Application context, used to build provider URIs and for logging.
     */
    private Context context;
    private final ContentResolver contentResolver;
    /**
     * Written to column b of every row this instance inserts and used to filter the rows returned
     * by getAllMetricDataForJourney.
     */
    private final int ownerId;

    /**
     * Rows awaiting bulk insert; null until the first recordSingleMetric call and set back to null
     * after each hand-off or successful flush, so each batch gets a new list.
     */
    private ArrayList<ContentValues> pendingMetrics;

    public MetricsUtils(Context context, int ownerId)
    {
        // Only the application context is kept, so the instance does not hold on to an activity or
        // service passed in.
        this.context = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        this.ownerId = ownerId;
    }

    private void insertTypedMetric(long journeyId, LNTMetricType metricName, String metricValue, long dateTime)
    {
        // Stores the enum's name string in column d, the same form recordSingleLocation uses for
        // locations.
        insertMetricWithDate(journeyId, metricName.getName(), metricValue, dateTime);
    }

    /**
     * Writes the rows in one provider bulkInsert call on the caller's thread and returns true only
     * when the count the provider reports equals the number of rows passed; null or empty input
     * logs a warning and returns false without touching the provider.
     */
    public static boolean bulkInsertMetricsSynchronous(Context context, ArrayList<ContentValues> bulkInsertMetrics, long journeyId)
    {
        if (bulkInsertMetrics == null || bulkInsertMetrics.size() == 0)
        {
            ExternalLogger.w(context, logTag, "No bulk insert metrics passed in.");
            return false;
        }
        ContentValues[] emptyArray = new ContentValues[bulkInsertMetrics.size()];
        ContentValues[] contentValueArray = bulkInsertMetrics.toArray(emptyArray);
        ContentResolver contentResolver = context.getContentResolver();
        int result = contentResolver.bulkInsert(ProviderMetrics.getMetricsInsertBulk(context), contentValueArray);
        ExternalLogger.v(context, logTag, "Bulk insert metric count: " + result);

        // A partial insert also returns false, which makes insertRemainingMetrics keep its buffer.
        if (result != bulkInsertMetrics.size())
        {
            ExternalLogger.w(context, logTag, "Insert doesn't match bulk values passed in. " +
                "Bulk insert metrics count: " + result + "bulk values count: " + bulkInsertMetrics.size());
            return false;
        }
        ExternalLogger.v(context, "Metrics dumped");

        return true;
    }

    /**
     * Removes the newest location rows of a journey that lie within the autostop time of the last
     * one, walking from the newest row back and summing the gaps between timestamps in column a.
     * Example: ids 1 to 5 at 0, 60, 120, 180 and 240 seconds with a 150 second autostop give
     * elapsed 0, 60, 120, 180 and 240. So ids 5, 4 and 3 are counted, mostRecentValidId ends at 3,
     * and the delete removes ids 4 and 5 and keeps row 3.
     */
    public static void deleteLocationsFromEndOfJourney(Context context, long journeyId, int ownerId)
    {
        int autostopTimeSeconds = SettingsUtils.getAutostopTimeSeconds(context);
        ExternalLogger.d(context, logTag, "AutoStop - Trimming " + autostopTimeSeconds + " seconds from Location metrics.");

        ContentResolver contentResolver = context.getContentResolver();
        // c = journey id, b = owner id, d = metric name
        String queryPulseAllSelection = "c=? AND b=? AND d=?";

        String[] queryPulseAllSelectionArgs = new String[]
            {
                String.valueOf(journeyId),
                String.valueOf(ownerId),
                LNTMetricType.PULSE.getName(),
            };

        // Sorted by _id, so walking backwards visits rows in reverse insert order; the gap sums
        // treat higher ids as later times.
        Cursor cursor = contentResolver.query(
            ProviderMetrics.getMetricsQueryAll(context),
            null,
            queryPulseAllSelection,
            queryPulseAllSelectionArgs,
            "_id ASC");

        // No location rows means there is nothing to trim.
        if (cursor.getCount() <= 0)
        {
            return;
        }

        int countUnwanted = 0;
        int mostRecentValidId = 0;

        try
        {
            // Walk backwards from the newest location, summing the elapsed time.
            if (cursor.moveToLast())
            {
                long metricCurrentTime = 0;
                long metricNextTime = 0;
                // Running total in seconds from the newest row back to the current one; it only
                // grows, so once it reaches the threshold no older row is marked.
                double timeElapsedFromLastMetric = 0;

                do
                {
                    // Initialise times to current
                    metricNextTime = metricCurrentTime;
                    metricCurrentTime = cursor.getLong(cursor.getColumnIndex("a"));

                    // If we have moved to a previous location, then work out how much time has elapsed since then.
                    if (metricNextTime > 0)
                    {
                        // Gap between the next-newer row and this one in milliseconds, turned into
                        // seconds on the next line.
                        long msElapsed = metricNextTime - metricCurrentTime;
                        timeElapsedFromLastMetric += ((double) msElapsed / 1000);
                    }

                    // If we are still below the autostop threshold, mark it as to be deleted.
                    if (timeElapsedFromLastMetric < autostopTimeSeconds)
                    {
                        // Overwritten on each marked row, so it ends as the oldest row still
                        // inside the window, which becomes the cut point for the delete.
                        mostRecentValidId = cursor.getInt(cursor.getColumnIndex("_id"));
                        countUnwanted++;
                    }
                    metricCurrentTime = cursor.getLong(cursor.getColumnIndex("a"));
                }
                while (cursor.moveToPrevious());

            }
        }
        catch (Exception ex)
        {
            ExternalLogger.ex(context, "deleteLocationsFromEndOfJourney", ex);
            // Rethrown after logging so the caller still sees the failure; the finally block still
            // closes the cursor.
            throw ex;
        }
        finally
        {
            cursor.close();
        }

        // Stays 0 when no row was marked, for example when the autostop time is 0 or less, since
        // even the newest row has an elapsed time of 0.
        if (mostRecentValidId > 0)
        {
            ExternalLogger.d(context, logTag, "Deleting all locations following pulse:" + mostRecentValidId + " should be:" + countUnwanted);
            // Deletes every location row of the journey whose id is above the cut point, so the
            // cut-point row itself stays.
            String deletePulseAllAfterSelection = "c = ?  AND _id > ? AND d = ?";
            String[] deletePulseAllAfterSelectionArgs = new String[]
                {
                    String.valueOf(journeyId),
                    String.valueOf(mostRecentValidId),
                    LNTMetricType.PULSE.getName(),
                };
            int rowsDeleted = contentResolver.delete(ProviderMetrics.getMetricsDelete(context), deletePulseAllAfterSelection, deletePulseAllAfterSelectionArgs);
            ExternalLogger.v(context, logTag, "Locations successfully deleted, count:" + rowsDeleted);
        }
    }

    /**
     * Keeps input order; a row with a malformed value makes parseLocation throw and ends the whole
     * call.
     */
    public static ArrayList<Location> getGPSLocations(ArrayList<MetricDataObject> metricData)
    {
        ArrayList<Location> resultList = new ArrayList<>(0);
        List<MetricDataObject> metricList = getLocations(metricData);

        for (MetricDataObject metricDataObject : metricList)
        {
            Location location = parseLocation(metricDataObject);
            resultList.add(location);
        }
        return resultList;
    }

    /**
     * Keeps only rows whose name equals the PULSE name, in input order; a null list throws
     * NullPointerException in the loop.
     */
    public static ArrayList<MetricDataObject> getLocations(ArrayList<MetricDataObject> metricData)
    {
        ArrayList<MetricDataObject> resultList = new ArrayList<>(0);

        for (MetricDataObject metricObject : metricData)
        {
            if (LNTMetricType.PULSE.getName().equals(metricObject.getMetricName()))
            {
                resultList.add(metricObject);
            }
        }
        return resultList;
    }

    /**
     * Reverses the format written by recordSingleLocation: six comma-separated numbers in the
     * order listed below, with the row time as the fix time. Fewer than six parts throws
     * ArrayIndexOutOfBoundsException, a non-numeric part throws NumberFormatException, and parts
     * after the sixth are ignored.
     */
    public static Location parseLocation(MetricDataObject metricObject)
    {
        String[] values = metricObject.getMetricValue().split(",");
        // Create a GPS location from the Metric values.
        Location location = new Location("GPS");
        location.setTime(metricObject.getMetricDateTime());
        // Latitude, Longitude, Speed, Bearing, Accuracy, Altitude
        location.setLatitude(Double.parseDouble(values[0]));
        location.setLongitude(Double.parseDouble(values[1]));
        location.setSpeed(Float.parseFloat(values[2]));
        location.setBearing(Float.parseFloat(values[3]));
        location.setAccuracy(Float.parseFloat(values[4]));
        // Altitude is parsed as a float and widened, so it keeps only float precision.
        location.setAltitude(Float.parseFloat(values[5]));
        return location;
    }

    /**
     * Returns all rows of the journey for this owner, oldest first by column a, each built from
     * name (d), value (e), time (a) and the zone ID in g; a null or empty cursor yields an empty
     * list.
     */
    public ArrayList<MetricDataObject> getAllMetricDataForJourney(long journeyId)
    {
        ArrayList<MetricDataObject> arrayListMetricData = new ArrayList<>(0);

        // c = journey id, b = owner id
        String queryAllSelection = "c=? AND b=? ";

        String[] queryAllSelectionArgs = new String[]
            {
                String.valueOf(journeyId),
                String.valueOf(ownerId)
            };

        Cursor cursor = contentResolver.query(
            ProviderMetrics.getMetricsQueryAll(context),
            null,
            queryAllSelection,
            queryAllSelectionArgs,
            "a ASC");

        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    // TimeZone.getTimeZone returns GMT for an unknown ID, so a bad value in g does
                    // not stop the read.
                    MetricDataObject metricObject = new MetricDataObject(
                        cursor.getString(cursor.getColumnIndex("d")),
                        cursor.getString(cursor.getColumnIndex("e")),
                        cursor.getLong(cursor.getColumnIndex("a")),
                        TimeZone.getTimeZone(cursor.getString(cursor.getColumnIndex("g"))));

                    arrayListMetricData.add(metricObject);
                    cursor.moveToNext();
                }
            }
            else
            {
                if (context != null)
                {
                    ExternalLogger.d(context, logTag, "cursor null");
                }
            }
        }
        catch (Exception e)
        {
            ExternalLogger.ex(context, "getAllMetricDataForJourney", e);
            throw e;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // The per-row dump is built only when INFO logging is enabled, though it is written at
        // debug level.
        if (ExternalLogger.willLog(Log.INFO))
        {
            StringBuilder sb = new StringBuilder(0);
            sb.append("getAllMetricDataForJourney:");
            sb.append(journeyId);
            sb.append(" returning metrics:");
            if (arrayListMetricData.size() == 0)
            {
                sb.append("size = 0");
            }
            else
            {
                for (MetricDataObject metricObject : arrayListMetricData)
                {
                    sb.append("\n");
                    sb.append(metricObject.describe());
                }
            }
            ExternalLogger.d(context, logTag, sb.toString());
        }
        return arrayListMetricData;
    }

    public void insertMetric (long journeyId, String metricName, String metricValue)
    {
        insertMetricWithDate(journeyId, metricName, metricValue, Calendar.INSTANCE.currentTime());
    }

    /**
     * Writes one row at once through the provider on the caller's thread. Column f holds the
     * default zone's offset in milliseconds at dateTime, including daylight saving, and g holds
     * its ID, so the local time of the row can be rebuilt later.
     */
    public void insertMetricWithDate (long journeyId, String metricName, String metricValue, long dateTime)
    {
        ContentValues cv = new ContentValues();
        cv.put("b", ownerId);
        cv.put("c", journeyId);
        cv.put("d", metricName);
        cv.put("e", metricValue);
        cv.put("a", dateTime);
        cv.put("f", TimeZone.getDefault().getOffset(dateTime));
        cv.put("g", TimeZone.getDefault().getID());

        if (ExternalLogger.willLog(Log.INFO))
        {
            ExternalLogger.d(context, logTag, "insertMetric :" + describeValues(cv));
        }
        contentResolver.insert(ProviderMetrics.getMetricsInsert(context), cv);
    }

    /**
     * Flushes whatever recordSingleMetric left in the buffer with a synchronous bulk insert. The
     * buffer is cleared only on full success; when it is null or empty, or the provider inserts
     * fewer rows, it is left as is and false is returned.
     */
    public boolean insertRemainingMetrics(long journeyId)
    {
        // Last insert.
        if (bulkInsertMetricsSynchronous(context, pendingMetrics, journeyId))
        {
            pendingMetrics = null;
            return true;
        }
        return false;
    }

    /**
     * Buffers a location as a PULSE row via recordSingleMetric, and the value passed as batchIndex
     * becomes the row's time in column a. The value is formatted with Locale.US so decimals use a
     * dot and commas only separate fields, which parseLocation's split needs. Latitude and
     * longitude get seven decimals, speed and accuracy three, bearing six and altitude two.
     */
    public void recordSingleLocation(Location location, long journeyId, long batchIndex)
    {
        ContentValues cv = new ContentValues();

        // Fixes timed more than 86,400,000 ms (24 hours) before now are logged and dropped.
        if (location.getTime() < (Calendar.INSTANCE.currentTime() - (1000 * 60 * 60 * 24)))
        {
            ExternalLogger.v(context, logTag, "Time now: " + new Date(Calendar.INSTANCE.currentTime()).toString());
            ExternalLogger.v(context, logTag, "Time Location: " + new Date (location.getTime()).toString());
            String format = "Ignoring the location, object time is >24h ago (Pulse time %1$s)";

            ExternalLogger.i(context, logTag, String.format(format, location.getTime()));
            return;
        }

        String metricValue = String.format(Locale.US, "%.7f,%.7f,%.3f,%.6f,%.3f,%.2f",
            location.getLatitude(),
            location.getLongitude(),
            location.getSpeed(),
            location.getBearing(),
            location.getAccuracy(),
            location.getAltitude());

        recordSingleMetric(journeyId, LNTMetricType.PULSE.getName(), metricValue, batchIndex);
    }

    /**
     * Appends a row with the same columns as insertMetricWithDate. At 100 rows the list is handed
     * to the background service and the field set to null, so the service keeps that list and the
     * next call starts a new one; fewer rows stay in memory until insertRemainingMetrics.
     */
    public void recordSingleMetric(long journeyId, String metricName, String metricValue, long dateTime)
    {
        if (pendingMetrics == null)
        {
            pendingMetrics = new ArrayList<>(0);
        }
        ContentValues cv = new ContentValues();
        cv.put("b", ownerId);
        cv.put("c", journeyId);
        cv.put("d", metricName);
        cv.put("e", metricValue);
        cv.put("a", dateTime);
        cv.put("f", TimeZone.getDefault().getOffset(dateTime));
        cv.put("g", TimeZone.getDefault().getID());

        if (ExternalLogger.willLog(Log.INFO))
        {
            ExternalLogger.d(context, logTag, "recordSingleMetric cv:" + describeValues(cv));
        }

        //Write the metric to the buffer
        pendingMetrics.add(cv);

        //No need to record the metrics to the database if there isn't enough in the buffer.
        if (pendingMetrics.size() >= 100)
        {
            ServiceInsertMetrics.bulkInsertMetricsAsynchronous(context, pendingMetrics, journeyId);
            pendingMetrics = null;
        }
    }

    /**
     * Builds a log string with keys sorted: for b=5 and c=9 it returns "size:2b:5,c:9" plus a
     * newline, since setLength drops the trailing comma; with no keys it drops the last character
     * of "size:0" instead.
     */
    private static synchronized String describeValues(ContentValues values)
    {
        if (values == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder(0);
        List<String> keysList = new ArrayList<>(values.keySet());
        Collections.sort(keysList);
        sb.append("size:").append(keysList.size());
        for (String key : keysList)
        {
            sb.append(key);
            sb.append(":");
            sb.append(values.getAsString(key));
            sb.append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Same as the String overload, but takes the enum and stamps the current time.
     */
    public void insertMetric(long journeyId, LNTMetricType metricName, String metricValue)
    {
        insertTypedMetric(journeyId, metricName, metricValue, Calendar.INSTANCE.currentTime());
    }
}

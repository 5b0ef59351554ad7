/*
 * Writes the metrics recorded for one journey to a pipe-delimited text file under the app's
 * external files directory, and reads such a file back to record the metrics again with shifted
 * times. Both methods build the same path, data/<journeyId>.metrics, and importMetrics reads
 * columns by position from what exportMetrics writes, so the column order must change in both
 * together.
 */
package com.talvaria.android.vanguard.metrics;

import android.content.Context;

import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class MetricDebugger {
    private static final String TAG = "MetricDebugger";

    public static void exportMetrics(Context context, long journeyId) {
        // Nothing is gathered or written unless the permission check passes; otherwise the method
        // returns without logging.
        if (PermissionsManager.check(context)) {
            MetricsUtils metricsUtils = new MetricsUtils(context, UserUtils.getActiveUserId(context));
            ArrayList<MetricDataObject> metricList = metricsUtils.getAllMetricDataForJourney(journeyId);
            StringBuilder sb = new StringBuilder(0);
            for (MetricDataObject metric : metricList) {
                // Each line is dateTime|rawOffset|name|value; importMetrics reads column 0 as a
                // long and columns 2 and 3 as name and value, and skips the offset column.
                sb.append(metric.getMetricDateTime());
                sb.append("|");
                sb.append(metric.getMetricTimeZone().getRawOffset());
                sb.append("|");
                sb.append(metric.getMetricName());
                sb.append("|");
                sb.append(metric.getMetricValue());
                sb.append("\n");
            }
            File metricsFile;
            File metricsDir = new File(context.getExternalFilesDir(null) + "/data");

            if (!metricsDir.exists()) {
                boolean dirCreated = metricsDir.mkdirs();
                // A failed mkdirs is only logged; the file write below is still attempted.
                if (!dirCreated) {
                    ExternalLogger.w(context, TAG, metricsDir.getAbsolutePath() + " was not created.");
                }
            }
            metricsFile = new File(context.getExternalFilesDir(null) + "/data/" + journeyId + ".metrics");
            FileUtils.writeBytesToFile(context, metricsFile, sb.toString().getBytes());
        }
    }

    public static ArrayList<MetricDataObject> importMetrics(Context context, long journeyId, long startTime) {
        MetricsUtils metricsUtils = new MetricsUtils(context, UserUtils.getActiveUserId(context));
        ArrayList<MetricDataObject> theListMetrics = null;
        File metricsFile;
        metricsFile = new File(context.getExternalFilesDir(null)  + "/data/" + journeyId + ".metrics");
        try (BufferedReader br = new BufferedReader(new FileReader(metricsFile))) {
            String line;
            long firstTimeStamp = -1;
            while ((line = br.readLine()) != null) {
                // split takes a regex, so the pipe is escaped; a line with fewer than four fields
                // throws, and because the catch sits outside the loop, reading stops at that line.
                String[] splitLine = line.split("\\|");
                long newTimeStamp = Long.valueOf(splitLine[0]);
                long newTime;

                // Shift each timestamp so the first metric starts at startTime.
                if (firstTimeStamp == -1) {
                    newTime = startTime;
                    firstTimeStamp = newTimeStamp;
                } else {
                    // For example, with startTime 5000 and file stamps 100 then 160, the records
                    // get times 5000 and 5060.
                    newTime = startTime + (newTimeStamp - firstTimeStamp);
                }
                metricsUtils.recordSingleMetric(startTime, splitLine[2], splitLine[3], newTime );
            }
        } catch (Exception e){
            ExternalLogger.ex(context, TAG, "Error reading file " + metricsFile.getAbsolutePath(), e);
        }

        return theListMetrics;
    }
}

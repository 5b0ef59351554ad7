/*
 * Turns one recorded journey and its metric list into a plain-text report with one row per line.
 * buildReport scans the metrics for the first and last pulse. It writes header, device-state and
 * start rows stamped with the first pulse's time, then one row per metric in list order, then a
 * stop row stamped with the last pulse's time. appendRow does all the formatting: local time, a
 * pipe, the metric type code, a pipe, then the URI-encoded values joined by commas.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.metrics.LNTMetricType;
import com.talvaria.android.wunelliutilities.ConversionUtils;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Helper class used to build journey report
 */

class JourneyReportWriter {

    private Context appContext;

    public JourneyReportWriter(Context context) {
        super();
        this.appContext = context.getApplicationContext();
    }


    /**
     * Callers must pass at least one metric whose name matches the pulse type, since the four
     * framing rows take their timestamp and time zone from the first and last pulse. Pulse metrics
     * are also written again as ordinary rows in the loop below.
     */
    public String buildReport(VGDJourney vgdJourney, ArrayList<MetricDataObject> metricDataObjects, String metaDataJourneyId, String metaDataDeviceState) {
        final StringBuilder delimitedText = new StringBuilder(0);
        MetricDataObject firstPulseMetric = null;
        MetricDataObject lastPulseMetric = null;
        for (MetricDataObject metricDataObject : metricDataObjects) {
            if (LNTMetricType.PULSE.getName().equals(metricDataObject.getMetricName())) {
                if (firstPulseMetric == null) {
                    firstPulseMetric = metricDataObject;
                }
                lastPulseMetric = metricDataObject;
            }
        }

        appendRow(delimitedText, firstPulseMetric.getMetricDateTime(), firstPulseMetric.getMetricTimeZone(), LNTMetricType.HEADER,
                metaDataJourneyId, String.valueOf(vgdJourney.getJourneyId()));

        appendRow(delimitedText, firstPulseMetric.getMetricDateTime(), firstPulseMetric.getMetricTimeZone(), LNTMetricType.DEVICE_STATE, metaDataDeviceState,
                "android", Build.VERSION.RELEASE, Build.ID, Build.MODEL, "android", Build.MANUFACTURER);

        appendRow(delimitedText, firstPulseMetric.getMetricDateTime(), firstPulseMetric.getMetricTimeZone(), LNTMetricType.START,
                String.valueOf(vgdJourney.getRecordStartType()), vgdJourney.getStartLocality());
        for (MetricDataObject metricDataObject : metricDataObjects) {
            LNTMetricType lntMetricType = LNTMetricType.typeFromName(metricDataObject.getMetricName());
            appendRow(delimitedText, metricDataObject.getMetricDateTime(), metricDataObject.getMetricTimeZone(), lntMetricType, metricDataObject.getMetricValue());
        }
        appendRow(delimitedText, lastPulseMetric.getMetricDateTime(), lastPulseMetric.getMetricTimeZone(), LNTMetricType.STOP,
                (String.valueOf(vgdJourney.getRecordStopType())), vgdJourney.getEndLocality(),
                (String.valueOf(vgdJourney.getJourneyRole())));
        return delimitedText.toString();
    }

    /**
     * Example: a row with values "a b" and "c" becomes "<local time>|<code>|a%20b,c" followed by
     * the system line separator. Uri.encode escapes pipes inside values so the columns stay apart,
     * but it leaves commas as they are. Nothing is written when data is null.
     */
    private static void appendRow(StringBuilder data, final long epoch, final TimeZone timeZone, LNTMetricType metricType, String... row) {
        if (data != null) {
            data.append(ConversionUtils.EpochToLocalTime(epoch, timeZone));
            data.append("|");
            data.append(metricType.getCode());
            data.append("|");

            for (int i = 0; i < row.length; i++) {
                String value = row[i];
                data.append(Uri.encode(value, ","));
                data.append((i < (row.length - 1)) ? "," : "");
            }
            data.append(System.getProperty("line.separator"));
        }
    }


}

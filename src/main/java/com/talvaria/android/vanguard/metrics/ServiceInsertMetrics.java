/*
 * Runs a batch of metric rows as a background job. bulkInsertMetricsAsynchronous packs the list
 * and journey id into an Intent and enqueues it through JobIntentServiceBase. doServiceWork later
 * unpacks them and returns the result of MetricsUtils.bulkInsertMetricsSynchronous as the job's
 * success.
 */
package com.talvaria.android.vanguard.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;

public class ServiceInsertMetrics extends JobIntentServiceBase
{
    private static final String logTag = ServiceInsertMetrics.class.getSimpleName();

    public static void bulkInsertMetricsAsynchronous(Context context, ArrayList<ContentValues> bulkInsertMetrics, long journeyId)
    {
        // Null or empty lists are logged and never enqueued.
        if (bulkInsertMetrics != null && bulkInsertMetrics.size() > 0)
        {
            Intent serviceInsertMetricsIntent = new Intent();
            serviceInsertMetricsIntent.putParcelableArrayListExtra("Metrics", bulkInsertMetrics);
            serviceInsertMetricsIntent.putExtra("journeyId", journeyId);
            JobIntentServiceBase.enqueueWork(context, serviceInsertMetricsIntent, ServiceInsertMetrics.class);
        }
        else
        {
            ExternalLogger.w(context, logTag, "No bulk insert metrics passed in.");
        }
    }

    @Override
    protected boolean doServiceWork(ResultReceiver resultReceiver, Intent intent)
    {
        ArrayList<ContentValues> bulkInsertMetrics = intent.getParcelableArrayListExtra("Metrics");
        // -1 stands for a missing extra; the journey id is only passed along to the bulk insert.
        long journeyId = intent.getLongExtra("journeyId", -1);
        boolean isSuccessful = MetricsUtils.bulkInsertMetricsSynchronous(this, bulkInsertMetrics, journeyId);
        return isSuccessful;
    }
}

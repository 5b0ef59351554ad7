/*
 * Refreshes the cached statistics snapshot held in multiprocess shared preferences.
 * requestStatistics clears the cache when there is no current user or the cached email differs,
 * then enqueues this job service with a result receiver on the main thread. doServiceWork runs
 * GetJourneyStatistics.fetch and sends the payload back. The callback in fetchStatistics then
 * writes it as JSON under "json_payload", along with the user's email under "user_email".
 */
package com.talvaria.android.vanguard.journeys.statistics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.MultiprocessPreferences;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.dataobjects.journey.statistics.JourneyStatisticsDataObject;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

/**
 * Service for obtaining journey statistics.
 */

public class ServiceGetJourneyStatistics extends JobIntentServiceBase{
    private static final String LOG_TAG = ServiceGetJourneyStatistics.class.getSimpleName();

    /**
     * Payload and email are committed in two separate synchronous edits, payload first. With no
     * current user the stored email is an empty string.
     */
    private static void cacheStatistics(Context context, JourneyStatisticsDataObject payalod) {
        String json = new Gson().toJson(payalod);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("json_payload", json).commit();
        VGDUser user = VGDUserManager.getCurrentUser(context);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("user_email", user != null ? user.getEmail() : "").commit();
    }

    /**
     * Stores an empty object's JSON rather than removing the key, and also records the current
     * email, so a later requestStatistics for the same user does not clear the cache again.
     */
    public static void clearData(Context context) {
        cacheStatistics(context, new JourneyStatisticsDataObject());
    }

    /**
     * Writes an empty snapshot only when none is stored yet, so readers of "json_payload" can
     * expect a value after this call.
     */
    public static void initializeData(Context context) {
        String dto = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("json_payload", null);
        if (dto == null) {
            clearData(context);
        }
    }

    /**
     * Posts to the main looper with a 60000 ms delay, one minute, then runs the normal fetch; the
     * context is held until then.
     */
    public static void fetchStatisticsWithDelay(Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchStatistics(context);
            }
        }, 60000);
    }

    public static void fetchStatistics(Context context) {
        requestStatistics(context, new TalvariaResultReceiver.ITalvariaResultReceiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Matches the code sent by doServiceWork. Result type 1 means a payload is in the
                // bundle, while -1 or a missing bundle leaves the cache untouched.
                if (resultCode == 212585405) {
                    int resultType = resultData != null ? resultData.getInt("result_type_key") : -1;
                    if (resultType == 1) {
                        // cache the results
                        JourneyStatisticsDataObject payload = (JourneyStatisticsDataObject) resultData.getSerializable("JOURNEY_STAT_DTO");
                        cacheStatistics(context, payload);
                    }
                }
            }
        });
    }

    @Override
    protected boolean doServiceWork(ResultReceiver receiver, Intent intent) {
        boolean result;
        JourneyStatisticsDataObject statPayload = GetJourneyStatistics.fetch(this);
        result = statPayload != null;


        // Without a receiver the statistics are still fetched, but nothing is sent, so nothing
        // gets cached.
        if (receiver != null) {
            Bundle b = new Bundle();
            if (result) {
                b.putInt("result_type_key", 1);
                b.putSerializable("JOURNEY_STAT_DTO", statPayload);
            } else {
                b.putInt("result_type_key", -1);
            }
            receiver.send(212585405, b);
            ExternalLogger.d(this, LOG_TAG, LOG_TAG + " complete");
        }
        return result;
    }

    private static void requestStatistics(Context context,  TalvariaResultReceiver.ITalvariaResultReceiver iTalvariaRR) {
        VGDUser user = VGDUserManager.getCurrentUser(context);

        if (user != null) {
            String cachedUsername = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("user_email", "");
            // A different or null email on the current user counts as a user change and wipes the
            // old snapshot before the new fetch.
            if (!cachedUsername.equals(user.getEmail())) {
                clearData(context);
            }

            TalvariaResultReceiver mRR = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
            mRR.setReceiver(iTalvariaRR);
            Intent intent = new Intent();
            intent.putExtra("service_receiver", mRR);
            JobIntentServiceBase.enqueueWork(context, intent, ServiceGetJourneyStatistics.class);

        } else {
            clearData(context);
        }
    }
}

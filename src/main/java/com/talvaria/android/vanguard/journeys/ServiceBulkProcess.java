/*
 * Runs a scheduled background job that sweeps the active user's stored journeys and moves each one
 * forward according to its stored status value. Depending on that value, a journey is marked for
 * validation, validated, built into an upload, resubmitted after a stale upload, or handed to a
 * retrieval service. start() schedules the job, and onStartJob launches BulkProcessTask, whose
 * work step calls startBulkProcessing and whose completion step passes the result to jobFinished.
 * The pendingJourneys map is shared by both query methods, and each of them refills it. A journey
 * that reaches sendJourney is written as a compressed report and queued for ServiceSendHttpFile
 * through enqueueUpload.
 */
package com.talvaria.android.vanguard.journeys;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.talvaria.android.vanguard.adna.ADNAUtils;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dal.DalJourney;
import com.talvaria.android.vanguard.dataobjects.MetricDataObject;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.journeys.statistics.ServiceGetJourneyStatistics;
import com.talvaria.android.vanguard.messagequeue.MessageQueueService;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.ServiceUpdateSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.system.Detect;
import com.talvaria.android.vanguard.upload.FileData;
import com.talvaria.android.vanguard.upload.ServiceSendHttpFile;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.FileUtils;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ServiceBulkProcess extends JobService
{
    /**
     * Local broadcast action sent at the end of every sweep that gets past the session check, even
     * when no journeys were found.
     */
    public static final String BULK_PROCESS_COMPLETE = "bulkprocess_complete";
    public static final String BULK_PROCESS_CANCELLED = "bulkprocess_cancelled";
    /**
     * Extras key holding 1 when the sweep was started by a WiFi connection and 0 otherwise; it is
     * an int because start() stores it in a PersistableBundle.
     */
    public static final String EXTRA_IS_WIFI_TRIGGERED = "iswifitrigger";

    private static final String TAG = "ServiceBulkProcess";

    /**
     * Built in onCreate for the user active at that moment, and used by sendJourney to collect all
     * metric rows of a journey for the report.
     */
    private MetricsUtils metricsUtils;
    private JourneyReportWriter csvBuilder;
    /**
     * Mirror of the most recent query result, keyed by journey id; each query method clears and
     * refills it, and it is set to null after the dispatch loop.
     */
    private HashMap<Long, Integer> pendingJourneys;

    /**
     * Kept in a field so onStopJob can cancel the sweep that onStartJob launched.
     */
    private TaskRunner<JobParameters, Void, Boolean> bulkTask;

    /**
     * Schedules the job under id 0, so a new call replaces any pending bulk job with the same id
     * instead of adding a second one. The network constraint follows the WiFi-only upload setting:
     * unmetered when that setting is on, any connection otherwise. Backoff is linear, using the
     * interval from BULK_PROCESS_RETRY_INTERVAL, and applies whenever the job finishes asking to
     * be rescheduled. setPersisted(false) means the job does not survive a reboot.
     */
    public static void start(Context context, boolean isWifiTrigger)
    {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(EXTRA_IS_WIFI_TRIGGERED, isWifiTrigger ? 1 : 0);

        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, ServiceBulkProcess.class));
        builder
            .setPersisted(false)
            .setExtras(extras)
            .setRequiredNetworkType(SettingsUtils.getJourneyUploadUseWifiOnly(context) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(SdkSettingUtil.getIntegerSetting(context, SdkSetting.BULK_PROCESS_RETRY_INTERVAL), JobInfo.BACKOFF_POLICY_LINEAR);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    @Override
    public void onCreate()
    {
        // Both helpers are created before any job starts, so sendJourney can rely on them being
        // non-null.
        this.csvBuilder = new JourneyReportWriter(this);
        this.metricsUtils = new MetricsUtils(this, UserUtils.getActiveUserId(this));

        super.onCreate();
    }

    /**
     * Returning true tells JobScheduler the work continues after this method returns; the job
     * stays open until the task's completion step calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params)
    {
        ExternalLogger.d(this, TAG, "Start bulk processing");
        bulkTask = new BulkProcessTask();
        bulkTask.execute(params);
        return true;
    }

    /**
     * Called when the system stops the job, for example when the network constraint is lost;
     * returning true asks JobScheduler to reschedule it with the backoff set in start().
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        ExternalLogger.d(this, TAG, "Stopped externally");
        if (bulkTask != null)
        {
            bulkTask.cancel(true);
        }
        return true;
    }

    /**
     * Carries the JobParameters from the work step to the completion step, so jobFinished receives
     * the same parameters the job started with.
     */
    class BulkProcessTask extends TaskRunner<JobParameters, Void, Boolean>
    {
        JobParameters params;

        @Override
        protected Boolean doInBackground(JobParameters... arr)
        {
            params = arr[0];
            return startBulkProcessing(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A true result asks JobScheduler to reschedule the job with its backoff;
            // startBulkProcessing returns true only when a send found no usable connection.
            jobFinished(params, result);
        }
    }

    /**
     * Produces the reschedule flag for jobFinished. Without an active session it does nothing else
     * and returns false, so no retry is scheduled.
     */
    private boolean startBulkProcessing(JobParameters params)
    {
        if(!UserUtils.hasActiveSession(this, -1)){
            ExternalLogger.e(this, TAG, "Aborting - No user data found in startBulkProcessing");
            return false;
        }

        boolean sendAborted = false;
        boolean isWifiTrigger = false;

        // Missing parameters or extras leave isWifiTrigger false.
        if (params != null && params.getExtras() != null)
        {
            PersistableBundle extras = params.getExtras();
            isWifiTrigger = extras.containsKey(EXTRA_IS_WIFI_TRIGGERED) && extras.getInt(EXTRA_IS_WIFI_TRIGGERED) == 1;
        }

        // The message queue and settings services are queued before the sweep begins, so they run
        // alongside it rather than waiting for it to finish.
        JobIntentServiceBase.enqueueWork(this, new Intent(), MessageQueueService.class);

        // Settings update will follow immediately behind this...
        JobIntentServiceBase.enqueueWork(this, new Intent(), ServiceUpdateSettings.class);

        // may as well do vulcan sync at the same time as processing journeyID's etc...
        DeviceUtils.syncToVulcanIfNeeded(this, null);

        // The map is journey id to status; HashMap iteration does not follow the "a ASC" order of
        // the query, so journeys are handled in no fixed order.
        HashMap<Long, Integer> journeyIDs = retrieveJourneys();

        if (!journeyIDs.isEmpty())
        {
            ExternalLogger.i(this, TAG, "Bulk Processing Started" + (isWifiTrigger ? ", triggered by WiFi connection" : ""));

            Intent bulkComplete = new Intent("bulkprocess_begun");
            LocalBroadcastManager.getInstance(this).sendBroadcast(bulkComplete);

            VGDJourney journey;
            long sendRetryTime;

            for (long id : journeyIDs.keySet())
            {
                // The key comes from the same map's keySet, so the lookup always finds a value to
                // unbox.
                int status = journeyIDs.get(id);

                switch (status)
                {
                    // Status 1 is switched to 2 and validated straight away, unless it is the
                    // journey currently being recorded.
                    case 1:
                        markJourneyReadyToValidate(id);
                        break;
                    // Status 2 is validated and, if it is still valid, sent in the same pass.
                    case 2:
                        processJourney(DalJourney.getJourney(this, id));
                        break;
                    // Status 3 has already passed validation and is sent unless it is still
                    // waiting for a user role. Each send overwrites sendAborted, so the job result
                    // reflects the last journey sent in the loop.
                    case 3:
                        journey = DalJourney.getJourney(this, id);
                        if (!isAwaitingJourneyRole(journey))
                        {
                            try
                            {
                                sendAborted = sendJourney(journey);
                            } catch (Exception ex)
                            {
                                handleSendFailure(journey, ex);
                            }
                        }
                        break;
                    // Status 4 is resubmitted only when its last attempt is older than
                    // UPLOAD_RESTART_TIME. For example, with a setting of 7200000 and an attempt
                    // 10800000 ago, 10800000 > 7200000, so the journey is sent again.
                    case 4:
                        // Journey is marked as sending
                        journey = DalJourney.getJourney(this, id);
                        sendRetryTime = SdkSettingUtil.getLongSetting(this, SdkSetting.UPLOAD_RESTART_TIME);
                        if (Calendar.INSTANCE.currentTime() - journey.getAttemptTime() > sendRetryTime)
                        {
                            ExternalLogger.i(this, TAG, "JourneyID " + id + " status: JOURNEY_STATUS_SENDING. Has been uploading now for greater than 7200000ms. Resubmitting journey...");
                            try
                            {
                                sendAborted = sendJourney(journey);
                            } catch (Exception ex)
                            {
                                handleSendFailure(journey, ex);
                            }
                        } else
                        {
                            ExternalLogger.i(this, TAG, "JourneyID " + id + " status: JOURNEY_STATUS_SENDING. Upload is already in progress...");
                        }
                        break;
                    // Status 5 is handed to the retrieval service together with the WiFi-trigger
                    // flag; any other status value falls through and is skipped.
                    case 5:
                        retrieveJourney(id, isWifiTrigger);
                        break;
                }
            }
        }

        pendingJourneys = null;

        // Invalid-journey reporting and role syncing are started after the dispatch loop, so they
        // see the status and deletion changes this sweep made.
        new ReportInvalidJourneysTask(this).execute();

        // Each journey id is passed to SetJourneyRoleTask along with the value read from its
        // column z.
        HashMap<Long, Integer> journeysRequiringRoleSync = getJourneysRequiringRoleSync();
        for (long journeyId : journeysRequiringRoleSync.keySet()){
            new SetJourneyRoleTask(this, journeyId, journeysRequiringRoleSync.get(journeyId), null).execute();
        }

        Intent bulkComplete = new Intent(BULK_PROCESS_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bulkComplete);

        // Statistics are fetched only when FETCH_AUTO_STATISTICS is on, and only after the
        // completion broadcast has gone out.
        if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.FETCH_AUTO_STATISTICS))
        {
            ServiceGetJourneyStatistics.fetchStatisticsWithDelay(this);
        }

        return sendAborted;
    }

    /**
     * Reads the id (column a) and status (column j) of every journey for the active user that
     * matches q = 0 and j != -1, sorted by a. Each pair goes into both the returned map and
     * pendingJourneys. An empty result gives an empty map. A query failure is logged and rethrown,
     * which ends the sweep, and the cursor is closed in every case.
     */
    private HashMap<Long, Integer> retrieveJourneys()
    {
        HashMap<Long, Integer> journeyIds = new HashMap<>(0);
        if (pendingJourneys == null)
        {
            pendingJourneys = new HashMap<>(0);
        } else
        {
            pendingJourneys.clear();
        }

        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(
                ProviderJourneys.getJourneyBase(this),
                new String[] {
                    "a",
                    "j"
                },
                "q = 0  and s = " + UserUtils.getActiveUserId(this)
                    + " and j != -1",
                null,
                "a ASC");

            // moveToFirst returns false on an empty cursor, so the loop is skipped and the maps
            // stay empty.
            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    long journeyID = cursor.getLong(cursor.getColumnIndex("a"));
                    int status = cursor.getInt(cursor.getColumnIndex("j"));

                    journeyIds.put(journeyID, status);

                    pendingJourneys.put(journeyID, status);

                    cursor.moveToNext();
                }
            }
        } catch (Exception ex)
        {
            ExternalLogger.ex(this, "retrieveJourneys", ex);
            throw ex;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return journeyIds;
    }

    /**
     * Uses the same filter as retrieveJourneys plus aa = 0, and reads column z instead of j.
     * Because it clears and refills pendingJourneys, that map ends up holding this result rather
     * than the status map.
     */
    private HashMap<Long, Integer> getJourneysRequiringRoleSync()
    {
        HashMap<Long, Integer> journeyIds = new HashMap<>(0);
        if (pendingJourneys == null)
        {
            pendingJourneys = new HashMap<>(0);
        } else
        {
            pendingJourneys.clear();
        }

        Cursor cursor = null;
        try
        {
            cursor = this.getContentResolver().query(
                ProviderJourneys.getJourneyBase(this),
                new String[] {
                    "a",
                    "z"
                },
                "q = 0  and s = " + UserUtils.getActiveUserId(this)
                    + " and aa = 0"
                    + " and j != -1",
                null,
                "a ASC");

            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    long journeyID = cursor.getLong(cursor.getColumnIndex("a"));
                    int status = cursor.getInt(cursor.getColumnIndex("z"));

                    journeyIds.put(journeyID, status);

                    pendingJourneys.put(journeyID, status);

                    cursor.moveToNext();
                }
            }
        } catch (Exception ex)
        {
            ExternalLogger.ex(this, "getJourneysRequiringUserRoleSync", ex);
            throw ex;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (journeyIds.size() > 0)
        {
            ExternalLogger.v(this, TAG, "Found " + journeyIds.size() + " journeys requiring user role sync");
        }

        return journeyIds;
    }

    /**
     * Compares against the id being recorded, or -1 when nothing is recording, so a journey still
     * being written is never set to status 2 or validated mid-recording.
     */
    private void markJourneyReadyToValidate(long journeyId){
        long currentJourneyID = ServiceRecordJourney.isRecording() ? ServiceRecordJourney.getCurrentJourneyID() : -1;
        if (currentJourneyID != journeyId)
        {
            ExternalLogger.i(this, TAG, "Marking Journey "+journeyId+" as Ready to Validate");
            // Update the status so the journey processes correctly
            JourneyUtils.updateJourneyStatus(this, 2, journeyId);
            processJourney(DalJourney.getJourney(this, journeyId));
        } else {
            ExternalLogger.i(this, TAG, "Ignoring journey "+journeyId+" as it is currently being recorded");
        }
    }

    /**
     * Journeys whose stop type is INCIDENT_WITHOUT_POWERLOSS skip both checks and the status
     * change and go straight to the send step. Other journeys are deleted when either check
     * returns non-null (the full check runs first, then the GPS check). Otherwise they are set to
     * status 3 after the optional ADNA auto-verify step. The send result is discarded here, so a
     * missing connection on this path does not make the job reschedule.
     */
    private void processJourney(VGDJourney journey)
    {
        if (journey.getRecordStopType() != VGDJourneyStopType.INCIDENT_WITHOUT_POWERLOSS.getValue())
        {
            ExternalLogger.i(this, TAG, "Validating journeyID " + journey.getJourneyId());

            if (JourneyValidationUtils.validateJourney(this, journey, true) != null)
            {
                ExternalLogger.w(this, TAG, String.format("Journey %1$s has been found to be invalid! Deleting journey and pulses...", journey.getJourneyId()));
                JourneyUtils.deleteJourney(this, journey.getJourneyId());
                ExternalLogger.i(this, TAG, "Journey and pulses deleted for PJID " + journey.getJourneyId());
                return;
            }

            if (JourneyValidationUtils.validateJourneyGps(this, journey, false) != null)
            {
                ExternalLogger.w(this, TAG, String.format("Journey %s has been found to have poor GPS! Deleting pulses and marking journey as poor GPS...", journey.getJourneyId()));
                JourneyUtils.deleteJourney(this, journey.getJourneyId());
                ExternalLogger.i(this, TAG, "Pulses and Journey deleted for PJID " + journey.getJourneyId());
                return;
            }

            if (SettingsUtils.getADNAEnabled(this))
            {
                ADNAUtils.journeyCheckForAutoVerified(this, journey);
            }

            // The journey has passed validation
            JourneyUtils.updateJourneyStatus(this, 3, journey.getJourneyId());
        }

        if (!isAwaitingJourneyRole(journey))
        {
            try
            {
                sendJourney(journey);
            } catch (Exception ex)
            {
                handleSendFailure(journey, ex);
            }
        }
    }

    /**
     * Returns true only when the lite setting is off, the journey's role is UNKNOWN, and the ADNA
     * threshold has not been exceeded for the journey; meeting any one of those three conditions
     * ends the wait.
     */
    private boolean isAwaitingJourneyRole(VGDJourney journey){
        if(SdkSettingUtil.getBooleanSetting(this, SdkSetting.IS_VANGUARD_LITE)){
            return false;
        }

        if(journey.getJourneyRole() != JourneyUtils.eUserRole.UNKNOWN.getValue()){
            return false;
        }

        if(ADNAUtils.HasJourneyExceededADNAThreshold(this, journey.getJourneyId())){
            return false;
        }

        return true;
    }

    /**
     * Logs the journey as invalid with InternalTripProcessingFail, taking its first and last
     * location metrics as start and end, and then deletes it. The two steps sit in separate try
     * blocks, so a logging failure still lets the deletion run.
     */
    private void handleSendFailure(VGDJourney journey, Exception ex)
    {
        try
        {
            ExternalLogger.e(this, TAG, "journeySend threw exception:" + ex.getMessage());

            ArrayList<MetricDataObject> metricDtoList = MetricsUtils.getLocations(journey.getMetrics());

            MetricDataObject startLocation = null;
            MetricDataObject endLocation = null;

            if (metricDtoList != null && metricDtoList.size() > 0)
            {
                startLocation = metricDtoList.get(0);
                endLocation = metricDtoList.get(metricDtoList.size() - 1);
            }

            int errorCode = VGDJourneyErrorReason.InternalTripProcessingFail.getValue();

            Location lastLocation = MetricsUtils.parseLocation(endLocation);
            Location firstLocation = MetricsUtils.parseLocation(startLocation);

            // With no location metrics, the coordinates fall back to 0, the times to null, and the
            // duration stays 0. For example, a first metric at 1000 and a last metric at 61000
            // give a duration of 60000.
            double endLat = endLocation == null ? 0 : lastLocation.getLatitude();
            double endLong = endLocation == null ? 0 : lastLocation.getLongitude();
            double startLat = startLocation == null ? 0 : firstLocation.getLatitude();
            double startLong = startLocation == null ? 0 : firstLocation.getLongitude();

            String startTimeUTC = startLocation == null ? null : ConversionUtils.EpochToLocalTime(startLocation.getMetricDateTime(), startLocation.getMetricTimeZone());
            String endTimeUTC = endLocation == null ? null : ConversionUtils.EpochToLocalTime(endLocation.getMetricDateTime(), endLocation.getMetricTimeZone());

            long journeyDuration = 0;
            if(startLocation != null && endLocation != null){
                journeyDuration = endLocation.getMetricDateTime() - startLocation.getMetricDateTime();
            }

            JourneyValidationUtils.logInvalidJourney(this, UserUtils.getActiveUserToken(this), endLat, endLong, errorCode, startTimeUTC, endTimeUTC,
                journey.getJourneyId(), startLat, startLong, journey.getJourneyDistance(), journeyDuration, -1d, -1d);
        } catch (Exception ex1)
        {
            ExternalLogger.e(this, TAG, ex1.getMessage());
        }

        try
        {
            JourneyUtils.deleteJourney(this, journey.getJourneyId());
        } catch (Exception ex2)
        {
            ExternalLogger.e(this, TAG, ex2.getMessage());
        }
    }

    /**
     * Returns true only when no HTTP connection is possible under the WiFi-only setting, which is
     * the case the job retries. Every other early exit returns false, including a failed app
     * check, a null token, and a journey with no location metrics. The normal path also returns
     * false, because the upload is only queued here.
     */
    private boolean sendJourney(VGDJourney journey)
    {
        if (!Detect.checkApp(this))
        {
            return false;
        }

        if (!HTTPUtils.isHTTPConnectionPossible(this, SettingsUtils.getJourneyUploadUseWifiOnly(this)))
        {
            ExternalLogger.i(this, TAG, String.format(
                "Cannot send Journey ID %s - no internet connection (or no WiFi)",
                String.valueOf(journey.getJourneyId())));
            return true;
        }

        String userToken;

        // With OAuth2 enabled the token is empty, so the file name for journey 42 becomes
        // "_42.tmp".
        if (!UserUtils.isOAuth2Enable(this))
        {
            //Get the user's auth token
            userToken = UserUtils.getActiveUserToken(this);
        } else
        {
            userToken = "";
        }

        if (userToken == null)
        {
            ExternalLogger.e(this, TAG, "userToken is null in journeySend");
            return false;
        }

        ExternalLogger.i(this, TAG, "Sending Journey ID " + journey.getJourneyId());

        boolean isLoggingFileEnabled = false;
        Context context = this;

        ArrayList<MetricDataObject> metricDtoList = MetricsUtils.getLocations(journey.getMetrics());

        //Check if we have no additional GPS Point besides Overall Metrcis for this trip. if so de not upload this trip
        if ((metricDtoList == null) || (metricDtoList.size() == 0))
        {
            ExternalLogger.v(this, TAG, "Skipping send trips without pulses. Journey ID " + journey.getJourneyId());
            ExternalLogger.v(this, TAG, "Deleting Journey ID " + journey.getJourneyId());
            JourneyUtils.deleteJourney(this, journey.getJourneyId());
            return false;
        }

        //Remove NULL Entries from start and end locality
        if (journey.getStartLocality() == null || journey.getStartLocality().toLowerCase().equals("null"))
        {
            String startLocality = "";
            journey.setStartLocality(startLocality);
        }

        if (journey.getEndLocality() == null || journey.getEndLocality().toLowerCase().equals("null"))
        {
            String endLocality = "";
            journey.setEndLocality(endLocality);
        }

        //Mark the journey as sending
        JourneyUtils.updateJourneyStatus(context, 4, journey.getJourneyId());
        //Set the journey attempt time as now.
        JourneyUtils.updateJourneyAttemptTime(context, journey.getJourneyId());

        String fileName = userToken + "_" + journey.getJourneyId() + ".tmp";
        FileFormat jfileFormat;

        jfileFormat = FileFormat.VGDConfigurationFileFormatV4;

        // Maps the chosen format to the version string "4.0", which is used both as the upload
        // extra and in the debug file name.
        String configFileFormat = null;
        switch (jfileFormat)
        {
            case VGDConfigurationFileFormatV4:
                configFileFormat = "4.0";
                break;
        }

        ExternalLogger.v(context, TAG, "Creating V4 CSV file for Journey ID " + journey.getJourneyId());

        String fileContent = csvBuilder.buildReport(journey, metricsUtils.getAllMetricDataForJourney(journey.getJourneyId()), userToken, DeviceUtils.getDeviceID(context));

        // Only builds signed with the debug key, and with the permission check passing, write the
        // plain CSV to data/v4.0.csv under the external files directory; the file is overwritten
        // for each journey.
        if (SystemUtils.isUsingDebugKey(this) && PermissionsManager.check(this))
        {
            isLoggingFileEnabled = true;
        }

        if (isLoggingFileEnabled)
        {
            //Log CSV File
            File fs = new File(this.getExternalFilesDir(null) + "/data");
            if (!fs.exists())
            {
                if (!fs.mkdirs())
                {
                    ExternalLogger.w(this, TAG, fs.getAbsolutePath() + " was not created.");
                }
            }

            String csvDebugFile = "v" + configFileFormat + ".csv";

            File f = new File(this.getExternalFilesDir(null) + "/data/" + csvDebugFile);
            FileUtils.writeBytesToFile(this, f, fileContent.getBytes());
        }

        ExternalLogger.v(this, TAG, "Compressing CSV file for Journey ID " + journey.getJourneyId());
        // The compressed bytes are stored in the FileData instance, and only the returned id
        // travels in the upload intent.
        String fileDataId = FileData.getInstance().put(StringUtils.createCompressedByteArray(this, fileContent, StringUtils.DEFAULT_STREAM_ENCODING));
        ExternalLogger.v(this, TAG, "Uploading CSV file for Journey ID " + journey.getJourneyId());
        enqueueUpload(fileName, journey.getJourneyId(), configFileFormat, fileDataId);
        return false;
    }

    /**
     * Packs the upload request into intent extras under single-letter keys and queues it for
     * ServiceSendHttpFile. The auth token is read again here and replaced by "" when null, and the
     * path extra combines getFilesDir with the same fileName.
     */
    private void enqueueUpload(String fileName, long journeyID, String fileFormat, String fileDataId)
    {
        VGDAuthData auth = UserUtils.getAuth(this, -1);

        Intent targetIntent = new Intent();
        targetIntent.putExtra("a", getFilesDir().getAbsolutePath() + "/" + fileName);
        targetIntent.putExtra("d", auth.getUserToken() == null ? "" : auth.getUserToken());
        targetIntent.putExtra("b", fileName);
        targetIntent.putExtra("c", 1);
        targetIntent.putExtra("o", fileFormat);
        targetIntent.putExtra("e", journeyID);
        targetIntent.putExtra("f", true);
        targetIntent.putExtra("g", true);
        targetIntent.putExtra("h", fileDataId);

        JobIntentServiceBase.enqueueWork(this.getBaseContext(), targetIntent, ServiceSendHttpFile.class);
    }

    private void retrieveJourney(long journeyId, boolean isWifiTriggered)
    {
        ServiceRetrieveJourney.retrieveJourney(this, null, journeyId, isWifiTriggered, true);
    }

    /**
     * Only one constant exists, so sendJourney always selects V4 and its switch always sets the
     * version string.
     */
    enum FileFormat
    {
        VGDConfigurationFileFormatV4,
    }
}

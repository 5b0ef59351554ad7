/*
 * Zips the app's log files and uploads them together with the user's comment, then reports a
 * result type to the caller's receiver. A static flag stops a second run while one is still going,
 * and each return after the flag is set clears it again. The steps are: list the logs, archive
 * them with matching external logs into a timestamped zip, and build a JSON body around the
 * comment. The body and the zip are then POSTed as multipart data, the result is reported, and the
 * zip is deleted. Result types are 1 for success, -55 for no connection or a failed request, -1
 * for an IOException and -60 for a send already in progress.
 */
package com.talvaria.android.vanguard.logging;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpTaskResult;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDMultipartData;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.RestApi;
import com.talvaria.android.vanguard.webservicepojo.LogSendRequest;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.CompressEncryptUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceSendLogs extends JobIntentServiceBase {

    /**
     * Result code carried by every sendResult call; LogSenderActivity ignores results with any
     * other code.
     */
    public static final int SERVICE_CODE = 703676;

    /**
     * Intent extra key under which the user's comment text arrives.
     */
    public static final String SERVICE_USER_COMMENTS = "user_comments";
    public static final String BROADCAST_PROCESSING_COMPLETE = "sendlogs_complete";

    /**
     * Shared by all instances in the process. It is true while an upload runs, and a second
     * request made meanwhile is refused with result type -60.
     */
    private static boolean sending = false;

    //region Private Methods

    private void sendResult(final ResultReceiver receiver, final int resultType) {
        // With no receiver the result is dropped silently; otherwise the type is sent under
        // "result_type_key".
        if (receiver != null) {
            Bundle results = new Bundle();
            results.putInt("result_type_key", resultType);
            receiver.send(SERVICE_CODE, results);
        }
    }

    //endregion

    @Override
    protected boolean doServiceWork(final ResultReceiver receiver, final Intent intent) {
        // Checking and then setting the flag here lets only one caller through at a time.
        if (ServiceSendLogs.sending) {
            sendResult(receiver, -60);
            ExternalLogger.i(this, "ServiceSendLogs", "Log send already in progress!");
            return false;
        } else {
            ServiceSendLogs.sending = true;
        }

        ExternalLogger.i(this, "Sending Logs...");

        ArrayList<File> filesList = ExternalLogger.listLogFiles(this);

        // With no log files, no zip is built and no result is sent, so a waiting caller gets no
        // callback.
        if (filesList != null && filesList.size() > 0) {
            // The zip goes into the log folder and is named after the current time, so repeated
            // sends get separate files.
            File logZipFile = new File(ExternalLogger.getLogFolder(this) + "/vanguard_" + Calendar.INSTANCE.currentTime() + ".zip");
            // Archives the listed log files together with the external logs that match the
            // EXTERNAL_LOG_FILE_SPEC setting.
            CompressEncryptUtils.archiveFilesAndDirectories(this, filesList, ExternalLogger.getExternalLogs(this, SdkSettingUtil.getStringSetting(this, SdkSetting.EXTERNAL_LOG_FILE_SPEC)), logZipFile, null, true);

            try {
                // MalformedURLException is an IOException, so a bad base URL ends in the catch
                // below and reports -1.
                final URL url = new URL(SettingsUtils.getServiceBaseUrl(this) + "/device/log");
                final String userComment;

                if (intent.getExtras() == null) {
                    userComment = null;
                } else {
                    userComment = intent.getExtras().getString(SERVICE_USER_COMMENTS);
                }

                // A missing or blank comment is replaced by fixed text, so the request always
                // carries a comment.
                final String commentsToUse = StringUtils.isNullOrWhiteSpace(userComment) ? "No user comments passed to service" : userComment;
                final Gson gson = new Gson();
                final String jsonPayload = gson.toJson(new LogSendRequest(this, commentsToUse));

                // A blank payload and an impossible connection are both reported as -55, which the
                // activity shows as no internet.
                if (StringUtils.isNullOrWhiteSpace(jsonPayload) || !HTTPUtils.isHTTPConnectionPossible(this, false)) {
                    sendResult(receiver, -55);
                } else {
                    final Map<String, String> requestHeaders = new HashMap<>(0);

                    requestHeaders.put("accept", "application/json");
                    requestHeaders.put("Accept-Charset", "UTF-8");

                    final List<VGDMultipartData> multipartDataList = new ArrayList<>(0);

                    // The request has two parts: the JSON details and the zip file itself.
                    multipartDataList.add(new VGDMultipartData("logDetails", "application/json", jsonPayload));
                    multipartDataList.add(new VGDMultipartData("logFile", logZipFile));

                    VGDHttpRequest httpRequest = new VGDHttpRequest(VGDHttpRequest.Method.POST,url.toString(), requestHeaders, null, 60);
                    httpRequest.setVGDMultipartData(multipartDataList);
                    VGDHttpTaskResult result = RestApi.call(this, httpRequest, true, null);

                    // Only HTTP 204 No Content counts as success. Any other status, or a null
                    // result or response, is reported as -55.
                    if (result != null && result.getResponse()!= null && result.getResponse().getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        sendResult(receiver, 1);
                    } else {
                        sendResult(receiver, -55);
                    }
                }
            } catch (IOException e) {
                // On an IOException the zip is still deleted and the flag is cleared before
                // returning.
                e.printStackTrace();
                ExternalLogger.deleteZipLog(this, logZipFile.getPath());
                sendResult(receiver, -1);
                ServiceSendLogs.sending = false;
                return false;
            }

            // Removes the zip after an upload attempt, whether that attempt succeeded or not.
            ExternalLogger.deleteZipLog(this, logZipFile.getPath());
        } else {
            ExternalLogger.i(this, "ServiceSendLogs", "Log upload aborted as there are no logs to upload!");
            ServiceSendLogs.sending = false;
            return false;
        }

        ServiceSendLogs.sending = false;
        return true;
    }

}

/*
 * Uploads a single file to the service's upload endpoint as a multipart POST and reports the
 * outcome to the caller. doServiceWork reads the intent extras, validates them and checks
 * connectivity. It then hashes the content, builds the URL with type, name and hash, sends the
 * request through RestApi and parses the JSON reply for a result code. The bytes come either from
 * the shared FileData store, looked up by key, or from a file on disk. Journey uploads also update
 * the stored journey, and the source can be removed after a successful upload.
 */
package com.talvaria.android.vanguard.upload;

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
import com.talvaria.android.vanguard.journeys.JourneyUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.HttpStatusChecker;
import com.talvaria.android.vanguard.utils.RestApi;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.FileUtils;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceSendHttpFile extends JobIntentServiceBase {
    private static final String LOG_TAG = ServiceSendHttpFile.class.getSimpleName();

    /**
     * Sent as the resultCode argument of receiver.send with every result bundle.
     */
    public static final int SERVICE_CODE = 34597;

    /**
     * Result bundle key for the outcome: 0 after an accepted upload, -1 after invalid input, a
     * failed upload or an exception.
     */
    public static final String TAG_RESULT_CODE = "k";

    /**
     * Intent extra keys read by doServiceWork; senders must use these same keys. A filename is
     * always required, plus either a file data key or both a path and a user token.
     */
    public static final String TAG_FILE_ABS_PATH = "a";
    public static final String TAG_FILENAME = "b";
    public static final String TAG_UPLOAD_TYPE = "c";
    public static final String TAG_USER_TOKEN = "d";
    public static final String TAG_UPLOAD_ID = "e";
    public static final String TAG_DELETE_AFTER_SUCCESS = "f";
    public static final String TAG_NOT_ENCRYPTED = "g";
    public static final String TAG_FILE_DATA_KEY = "h";
    public static final String TAG_FILE_VERSION = "o";

    /**
     * The upload type is sent as the ft query value. Only UPLOAD_TYPE_JOURNEY drives journey
     * status changes, while both it and type 5 obey the Wi-Fi only setting.
     */
    public static final int UPLOAD_TYPE_GENERIC = 0;
    public static final int UPLOAD_TYPE_JOURNEY = 1;

    @Override
    protected boolean doServiceWork(ResultReceiver receiver, Intent intent) {
        int resultCode;
        String resultMessage = null;
        // Stays 0 when extras are absent, and Bundle.getLong also yields 0 for a missing key; the
        // value is echoed to the receiver under n.
        long uploadId = 0;
        Bundle resultBundle = new Bundle();
        boolean success = false;
        int uploadType = ServiceSendHttpFile.UPLOAD_TYPE_GENERIC;
        FileData fileData = FileData.getInstance();

        ExternalLogger.i(this, LOG_TAG, "Begin ServiceSendHttpFile");

        String filename = null;
        String userToken = null;
        String absPath = null;
        String fileVersion = null;
        String fileDataKey = null;
        boolean deleteAfterSuccess = false;
        boolean notEncrypted = false;

        if (intent.getExtras() != null) {
            absPath = intent.getExtras().getString(ServiceSendHttpFile.TAG_FILE_ABS_PATH);
            filename = intent.getExtras().getString(ServiceSendHttpFile.TAG_FILENAME);
            // A missing extra reads as 0, which is UPLOAD_TYPE_GENERIC.
            uploadType = intent.getExtras().getInt(ServiceSendHttpFile.TAG_UPLOAD_TYPE);
            fileVersion = intent.getExtras().getString(ServiceSendHttpFile.TAG_FILE_VERSION);
            userToken = intent.getExtras().getString(ServiceSendHttpFile.TAG_USER_TOKEN);
            uploadId = intent.getExtras().getLong(ServiceSendHttpFile.TAG_UPLOAD_ID);
            deleteAfterSuccess = intent.getExtras().containsKey(ServiceSendHttpFile.TAG_DELETE_AFTER_SUCCESS) && intent.getExtras().getBoolean(ServiceSendHttpFile.TAG_DELETE_AFTER_SUCCESS);
            notEncrypted = intent.getExtras().getBoolean(ServiceSendHttpFile.TAG_NOT_ENCRYPTED);
            fileDataKey = intent.getExtras().getString(ServiceSendHttpFile.TAG_FILE_DATA_KEY);
        }

        // Filled before validation so every bundle sent to the receiver carries the upload id and
        // type, whatever the outcome.
        resultBundle.putLong("n", uploadId);
        resultBundle.putInt("m", uploadType);
        resultBundle.putString("service_name", ServiceSendHttpFile.LOG_TAG);

        // Rejects a data key without a filename, or a missing data key together with a missing path,
        // token or filename; with both a key and a path present, the in-memory bytes win.
        if ((!StringUtils.isNullOrWhiteSpace(fileDataKey) && StringUtils.isNullOrWhiteSpace(filename)) || (StringUtils.isNullOrWhiteSpace(fileDataKey) && (StringUtils.isNullOrWhiteSpace(absPath) || StringUtils.isNullOrWhiteSpace(userToken) || StringUtils.isNullOrWhiteSpace(filename)))) {
            ExternalLogger.e(this, ServiceSendHttpFile.LOG_TAG, "Invalid input params");
            resultBundle.putInt(ServiceSendHttpFile.TAG_RESULT_CODE, -1);
            resultBundle.putString("l", "Invalid input params");
            return false;
        }

        try {
            File file = null;
            // upload types 1 and 5 honour the journey "Wi-Fi only" setting
            boolean overWifiOnly = (uploadType == ServiceSendHttpFile.UPLOAD_TYPE_JOURNEY || uploadType == 5) && SettingsUtils.getJourneyUploadUseWifiOnly(this);

            // Without a usable connection the method returns before any hashing or network work,
            // and a journey keeps its current status.
            if (!HTTPUtils.isHTTPConnectionPossible(this, overWifiOnly)) {
                return false;
            }

            String fileMD5;
            // This branch, the multipart step and the delete step all switch on whether
            // fileDataKey is blank, so they must stay in step.
            if (!StringUtils.isNullOrWhiteSpace(fileDataKey)) {
                fileMD5 = fileData.calculateMD5(fileDataKey);
            }
            else {
                file = new File(absPath);
                fileMD5 = FileUtils.calculateMD5(file);
            }

            StringBuilder requestUrl = new StringBuilder();
            requestUrl.append(SettingsUtils.getServiceBaseUrl(this));
            requestUrl.append("/");
            requestUrl.append("upload");
            // The MD5 goes into the query string so the server can check the body; filename must
            // be non-null here or encode throws, which the guard above ensures.
            requestUrl.append(String.format("?ft=%s&fn=%s&md5=%s", String.valueOf(uploadType), URLEncoder.encode(filename, "UTF-8"), fileMD5));

            URL url = new URL(requestUrl.toString());

            Map<String, String> extraHeaders = new HashMap<>(0);
            // The format version header is sent only when supplied, and the DECRYPTED marker only
            // when the caller flagged the content as not encrypted.
            if (fileVersion != null) {
                extraHeaders.put("X-File-Format-Version", fileVersion);
            }

            if (notEncrypted) {
                extraHeaders.put("X-File-Format", "DECRYPTED");
            }

            List<VGDMultipartData> multipartDataList = new ArrayList<>(0);

            // Stored bytes are sent with a fixed application/zip type and the caller's filename; a
            // disk file is handed over as a File.
            if (!StringUtils.isNullOrWhiteSpace(fileDataKey)) {
                byte[] data = fileData.get(fileDataKey);
                multipartDataList.add(new VGDMultipartData("file", "application/zip", filename, data));
            }
            else {
                multipartDataList.add(new VGDMultipartData("file", file));
            }

            VGDHttpRequest vgdHttpRequest = new VGDHttpRequest(VGDHttpRequest.Method.POST, url.toString(), extraHeaders, null, 60);
            vgdHttpRequest.setVGDMultipartData(multipartDataList);

            VGDHttpTaskResult rst = RestApi.call(this, vgdHttpRequest, true, null);

            String responseBody;
            // An HTTP 200 only makes success provisional; the body is decoded with the platform
            // default charset and its result code is checked below.
            if (rst != null && rst.getResponse() != null && rst.getResponse().getStatusCode() == 200) {
                byte[] responseData = rst.getResponse().getBody();
                responseBody = new String(responseData);

                success = true;
            }
            else {
                // For a non-200 reply the logged text is the transport error message when there is
                // one, otherwise a message built from the status code, for example "Error 500
                // uploading file."
                if (rst.getError() == null) {
                    responseBody = "Error " + rst.getResponse().getStatusCode() + " uploading file.";
                }
                else {
                    responseBody = rst.getError().getErrorMessage();
                }

                ExternalLogger.d(this, ServiceSendHttpFile.LOG_TAG, responseBody);
            }
            if (success) {
                /* check status */
                Gson gson = new Gson();

                // Only the result code is read; any value other than 1 turns a 200 reply into a
                // failure.
                GenericResponse response = gson.fromJson(responseBody, GetJourneysResponse.class);
                if (response.getResultcode() == 1) {
                    success = true;
                }
                else {
                    success = false;
                }

                // Deactivation is decided from the same result code. When triggered, the user is
                // logged out and the method returns false at once, skipping journey updates,
                // deletion and the receiver.
                HttpStatusChecker httpStatusChecker = new HttpStatusChecker(this);
                if (httpStatusChecker.shouldDeactivateUser(response.getResultcode())) {
                    httpStatusChecker.logoutUser(response.getResultcode());
                    ExternalLogger.w(this, ServiceSendHttpFile.LOG_TAG, "User deactivation triggered. Abort.");
                    return false;
                }
            }

            // For journey uploads, success either deletes the journey record when the lite setting
            // is on or marks it status 5, and failure puts it back to status 3. The status paths
            // also reset the attempt time to 0.
            if (uploadType == ServiceSendHttpFile.UPLOAD_TYPE_JOURNEY) {
                if (success) {
                    if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.IS_VANGUARD_LITE)) {
                        JourneyUtils.deleteJourney(this, uploadId);
                        ExternalLogger.d(this, ServiceSendHttpFile.LOG_TAG, "Journey ID " + uploadId + " sent, journey deleted");
                    }
                    else {
                        // status 5: sent
                        JourneyUtils.updateJourneyStatus(this, 5, uploadId);
                        JourneyUtils.updateJourneyAttemptTime(this, 0);
                        ExternalLogger.d(this, ServiceSendHttpFile.LOG_TAG, "Journey ID " + uploadId + " marked as sent");
                    }
                }
                else {
                    // status 3: complete
                    JourneyUtils.updateJourneyStatus(this, 3, uploadId);
                    JourneyUtils.updateJourneyAttemptTime(this, 0);

                    String logMsg = String.format("Journey ID %s failed to send, changed back to status JOURNEY_STATUS_COMPLETE. Response Code: %s, Message: %s, URL: %s", uploadId, "Status Code", responseBody, url);

                    ExternalLogger.w(this, ServiceSendHttpFile.LOG_TAG, logMsg);
                }
            }

            if (success) {
                resultCode = 0;
                resultMessage = "success";
                resultBundle.putInt(ServiceSendHttpFile.TAG_RESULT_CODE, resultCode);
                resultBundle.putString("l", resultMessage);

                // Removal happens only after success and only when requested. The key and path
                // cases use the same blank-key test as the upload, and a file that cannot be
                // deleted is logged without changing the result.
                if (deleteAfterSuccess) {
                    if (!StringUtils.isNullOrWhiteSpace(fileDataKey)) {
                        fileData.delete(fileDataKey);
                    }
                    else {
                        if (new File(absPath).delete()) {
                            ExternalLogger.i(this, ServiceSendHttpFile.LOG_TAG, "ServiceSendHttpFile Success - file deleted!");
                        }
                        else {
                            ExternalLogger.w(this, ServiceSendHttpFile.LOG_TAG, "ServiceSendHttpFile Success - file failed to delete!");
                        }
                    }
                }
                else {
                    ExternalLogger.i(this, ServiceSendHttpFile.LOG_TAG, "ServiceSendHttpFile Success");
                }
            }
            else {
                resultCode = -1;
                resultMessage = "fail";
                resultBundle.putInt(ServiceSendHttpFile.TAG_RESULT_CODE, resultCode);
                resultBundle.putString("l", resultMessage);
                ExternalLogger.i(this, ServiceSendHttpFile.LOG_TAG, "ServiceSendHttpFile failure");
            }
        }
        catch (Exception exception) {
            ExternalLogger.ex(this, ServiceSendHttpFile.LOG_TAG, "HTTP Upload Error", exception);
            resultCode = -1;
            resultBundle.putInt(ServiceSendHttpFile.TAG_RESULT_CODE, resultCode);
            resultBundle.putString("l", exception.getMessage());
        }
        // The receiver is notified on success, on failure and after an exception.
        if (receiver != null) {
            receiver.send(ServiceSendHttpFile.SERVICE_CODE, resultBundle);
        }

        // Carries whatever success was last set to, true only after a 200 reply whose result code
        // was 1.
        return success;
    }
}

/*
 * Builds a request body in one constructor call. The device id and user email come from the device
 * and user helpers, and the caller supplies the comments. A nested metadata object records app,
 * SDK, OS and hardware details read from the Context and Build.
 */
package com.talvaria.android.vanguard.webservicepojo;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.users.UserUtils;

public class LogSendRequest {
    @Expose
    private String contactPhone = "";
    @Expose
    private String deviceId;
    @Expose
    private String contactEmail;
    @Expose
    private String comments;
    @Expose
    private LogSendRequestMetadata metadata;

    public LogSendRequest(Context context, String comments) {
        deviceId = DeviceUtils.getDeviceID(context);
        contactEmail = UserUtils.getUserEmail(context);
        this.comments = comments;
        metadata = new LogSendRequestMetadata(context);
    }

    static class LogSendRequestMetadata {
        @Expose
        private String telematicsVersion;
        @Expose
        private String vanguardVersion;
        @Expose
        private String osVersion;
        @Expose
        private String device;

        LogSendRequestMetadata(Context c) {
            // Joins three values as name:version - GitHash:hash, so "X", "Y" and "Z" give "X:Y -
            // GitHash:Z"; the version and hash come from string resources, so a valid Context is
            // needed.
            telematicsVersion = String.format("%s:%s - GitHash:%s", SdkSettingUtil.getStringSetting(c, SdkSetting.APP_NAME),
                    c.getString(R.string.app_version_name), c.getString(R.string.app_hash));
            // Built from fixed literals, not resources, so it only changes when this source does.
            vanguardVersion = String.format("Vanguard:%s - GitHash:%s", "30.2.10.1.6900816", "eab1b63f5");
            osVersion = "Android " + Build.VERSION.RELEASE;
            device = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        }
    }
}

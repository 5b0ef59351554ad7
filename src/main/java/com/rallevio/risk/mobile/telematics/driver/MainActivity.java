/*
 * Hosts the React Native component "LNTDApp" and gates it behind an app check. At creation it
 * points the SDK module's static class-name fields at this activity and the Permission router,
 * then stores in appValid whether Detect.checkApp and the install-source check both pass. onResume
 * reads appValid to show a non-cancelable dialog whose only button closes the app. onPause
 * dismisses and clears that dialog, so a new one is built on each resume while the check fails.
 * Configuration changes are rebroadcast as an "onConfigurationChanged" intent carrying the new
 * Configuration.
 */
package com.rallevio.risk.mobile.telematics.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.rallevio.risk.mobile.telematics.driver.router.notification.Permission;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.system.Detect;
import com.talvaria.android.wunelliutilities.SystemUtils;

public class MainActivity extends ReactActivity {

    public Dialog dialog = null;
    /**
     * True when onCreate received saved state, meaning the activity was recreated.
     */
    private boolean hasSavedInstanceState = false;
    /**
     * Starts true, so no dialog can appear until onCreate has run the check and it failed.
     */
    private boolean appValid = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Receivers must register for this exact action string to get the new Configuration.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    public void closeAll() {
        // finishAndRemoveTask needs API 21; older versions fall back to finishAffinity, which
        // finishes this activity and those below it in the task with the same affinity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            finishAndRemoveTask();
        }
        else {
            finishAffinity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasSavedInstanceState = (savedInstanceState != null);


        // Initialize ReactNativeVanguardSdkModule static attributes if more top-level/front-end
        // customization is needed
        com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule.MAIN_CLASS =
            MainActivity.class.getCanonicalName();
        com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule.MESSAGE_READY_CLASS =
                MainActivity.class.getCanonicalName();
        com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule.PERMISSION_CLASS =
            Permission.class.getCanonicalName();
        com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule.BATTERY_OPT_CLASS =
                Permission.class.getCanonicalName();

        // The && short-circuits, so the install source is only checked when Detect.checkApp
        // passes.
        appValid = Detect.checkApp(this) && isInstallationSourceValid();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!appValid) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder
                    .setMessage("For security protection, this app must be installed directly from the Google Play store to function.  " +
                            "Apps downloaded from untrusted websites may contain malware or other alterations that can provide unauthorized parties access " +
                            "to user credentials and other sensitive information.")
                    .setTitle("Verification Failed")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            closeAll();
                        }
                    })
                    .setCancelable(false);

            // The dialog is kept in the field so onPause can dismiss it; with
            // setCancelable(false), Ok (which calls closeAll) is the only way out.
            dialog = alertBuilder.create();
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the reference means the next onResume builds exactly one fresh dialog rather
        // than stacking a second one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The source counts as valid unless all three conditions hold: verification is enabled, the
     * app is not signed with a debug key, and VALIDATE_GOOGLE_PLAY_INSTALLED is set. Only then
     * does the Play install check decide. For example, a debug-key build always returns true.
     */
    private boolean isInstallationSourceValid() {
        // Verify install source
        boolean installationSourceValid = true;
        if (SettingsUtils.getAppVerificationEnabled(this)
                && !SystemUtils.isUsingDebugKey(this)
                && SdkSettingUtil.getBooleanSetting(this, SdkSetting.VALIDATE_GOOGLE_PLAY_INSTALLED)) {
            installationSourceValid = Detect.isGooglePlayInstalled(this);
        }
        return installationSourceValid;
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "LNTDApp";
    }
}

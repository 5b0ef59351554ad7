package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

/**
 * Manage user migration process between credentials based sessions version and oAuth sessions version.
 * This will determine if an existing user needs to be forced to login in order to get prepare for the new features for the next version.
 */

public class OAuthMigrationManager implements TalvariaResultReceiver.ITalvariaResultReceiver, IUserSessionManager {
    /**
     * A process-wide singleton that keeps only the application context, so any context may be
     * passed to getInstance.
     */
    private static OAuthMigrationManager instance;
    private final Context appContext;
    private String tag = OAuthMigrationManager.class.getSimpleName();
    private IMigrationListener migrationListener;

    private OAuthMigrationManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The stored state advances by one per failed migration. On reaching 2 the user is logged out
     * instead of saved; the state is set to -1 once logout succeeds.
     */
    private void advanceMigrationState() {
        int currentState = SettingsUtils.getOAuthMigrationState(appContext);
        currentState++;
        if (currentState == 2) { // 2 is State to force a user to login. automatically log out the user
            new UserSessionManager(appContext, this).userLogout();
        } else {
            SettingsUtils.setOAuthMigrationState(appContext, currentState);
        }
    }

    private void resetMigrationState() {
        // -1 is the "migration done" marker that checkMigration tests first.
        SettingsUtils.setOAuthMigrationState(appContext, ServiceTokenMigrate.OAUTH2_MIGRATION_STATUS_MIGRATED);
    }

    public static OAuthMigrationManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new OAuthMigrationManager(appContext);
        }

        return instance;
    }

    /**
     * Check is migration is necessary and execute it.
     */
    public void checkMigration() {
        if (appContext == null) {
            return;
        }
        // Is already migrated ?
        boolean migrationDone = (SettingsUtils.getOAuthMigrationState(appContext) == ServiceTokenMigrate.OAUTH2_MIGRATION_STATUS_MIGRATED) ? true : false;
        if (migrationDone) {
            return;
        }

        // Check is this a supported feature
        boolean oAuthSupported = SdkSettingUtil.getBooleanSetting(appContext, SdkSetting.ENABLE_OAUTH2);
        if (!oAuthSupported) {
            return;
        }

        // Does user have an active session ?
        if (!UserUtils.hasActiveSession(appContext, -1L)) {
            // Our work here is done. There is no user to migrate, so mark migration as done
            resetMigrationState();
        } else {
            // Active User needs to be migrated execute the Migration Service


            TalvariaResultReceiver resultReceiver = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
            resultReceiver.setReceiver(this);

            // Start the sub intent
            Intent intent = new Intent();
            intent.putExtra("service_receiver", resultReceiver);

            JobIntentServiceBase.enqueueWork(appContext, intent, ServiceTokenMigrate.class);
        }
    }

    //<editor-fold desc="IUserSessionManager">
    @Override
    public void onDeActivateSuccess(Bundle data) {

    }

    @Override
    public void onDeActivateFail(Bundle data) {

    }

    @Override
    public void onForgotPasswordSuccess(Bundle data) {

    }

    @Override
    public void onForgotPasswordFail(Bundle data) {

    }

    @Override
    public void onLoggedOutSuccess(Bundle data) {
        resetMigrationState();
    }

    @Override
    public void onLoggedOutFail(Bundle data) {

    }

    @Override
    public void onLoginSuccess(Bundle data) {

    }

    @Override
    public void onLoginFail(Bundle data) {

    }

    @Override
    public void onRegistrationAnonSuccess(Bundle data) {

    }

    @Override
    public void onRegistrationAnonFail(Bundle data) {

    }

    @Override
    public void onRegistrationFullSuccess(Bundle data) {

    }

    @Override
    public void onRegistrationFullFail(Bundle data) {

    }

    @Override
    public void onUserUpdateSuccess(Bundle data) {

    }

    @Override
    public void onUserUpdateFail(Bundle resultData) {

    }
    //</editor-fold>

    //<editor-fold desc="ITalvariaResultReceiver">
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        int resultType = -1;
        if (resultData != null) {
            resultType = resultData.getInt("result_type_key");
        }

        // Only this result code, sent by the migration service, is handled; all others are
        // ignored. A missing Bundle counts as failure (-1).
        if (resultCode == ServiceTokenMigrate.SERVICE_OATUH_MIGRATE_CODE) {
            if (resultType == 1) { // Success login
                // keep the user logged in
                resetMigrationState();

                if (migrationListener != null) {
                    migrationListener.onMigrationSuccess();
                }
            } else {
                // force user to login
                advanceMigrationState();

                if (migrationListener != null) {
                    migrationListener.onMigrationFail();
                }
            }
        }
    }
    //</editor-fold>

    public void registerExtenalListener(IMigrationListener listener) {
        // Only one listener is kept; a new registration replaces the old one, and null turns
        // notifications off.
        this.migrationListener = listener;
    }
}

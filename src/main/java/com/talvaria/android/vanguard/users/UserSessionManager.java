/*
 * Gives callers one object for user session actions. Each public action starts a background task
 * or registers through a shared result receiver that calls back onReceiveResult. That method picks
 * the operation from the result code and success or failure from "result_type_key", where 1 means
 * success. It then calls the matching IUserSessionManager method and sends a local
 * USER_STATE_CHANGED_BROADCAST. Every broadcast also refreshes the service settings, and a logout
 * one also updates the service notification.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.settings.ServiceUpdateSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

/**
 * Manage the user session
 */
public class UserSessionManager implements TalvariaResultReceiver.ITalvariaResultReceiver {

    //Allow message to be passed with areas of user management
    public static final String EXTRA_DATA_TYPE = "datatype";
    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_LOGOUT = "logout";
    public static final String EXTRA_DEACTIVATE = "deactivate";

    /**
     * Broadcast action listened for locally. Its extras carry the action name under
     * EXTRA_DATA_TYPE and a boolean status keyed by that same action name.
     */
    public static final String USER_STATE_CHANGED_BROADCAST = "com.talvaria.android.vanguard.users.user_state_changed_broadcast";

    private final Context context;
    private final TalvariaResultReceiver resultReceiver;
    private final IUserSessionManager listener;

    public UserSessionManager(Context aContext, IUserSessionManager aListener) {
        listener = aListener;
        // The receiver is built with a Handler on the main Looper and then pointed at this
        // manager, so every task started here reports to onReceiveResult.
        resultReceiver = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.setReceiver(this);

        // Only the application context is kept, so the manager does not hold a caller's Activity.
        context = aContext.getApplicationContext();
    }

    /**
     * Convert an Anonymous user to a fully registered user
     *
     * @param aUser
     */
    private void upgradeUser(VGDUser aUser) {
        // If a session exists for user -1L, the user is updated with the upgrade flag set, and
        // onReceiveResult then reports that as a full-registration result. Otherwise a new
        // registration starts.
        if (UserUtils.hasActiveSession(context, -1L)) {
            //do update
            AsyncTaskUpdateUser updateTask = new AsyncTaskUpdateUser(context, resultReceiver, aUser, true);
            updateTask.execute();
        } else {
            RegisterUserTask registerTask = new RegisterUserTask(context, resultReceiver, aUser);
            registerTask.execute();
        }
    }

    /**
     * Broadcasts a logout state change and updates the service settings
     *
     * @param context
     */
    public static void sendLogoutStateChange(Context context) {
        // Runs the same broadcast a received logout produces, so the notification update also
        // happens here.
        broadcastUserStateChange(context, EXTRA_LOGOUT, true);

        //Update service
        ServiceUpdateSettings.updateSettings(context);
    }

    public void deActivateUser() {
        //de-activates the active user
        DeactivateUserTask dct = new DeactivateUserTask(context, resultReceiver);
        dct.execute();
    }


    public void forgotPassword(String login, String email) {
        ForgotPasswordTask fpt = new ForgotPasswordTask(context, resultReceiver, login, email);
        fpt.execute();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Stays -1 when no Bundle arrives. A Bundle without the key reads as 0, and both values
        // take the failure branches.
        int reslutType = -1;
        if (resultData != null) {
            reslutType = resultData.getInt("result_type_key");
        }

        // Result codes sent by the user tasks and services
        switch (resultCode) {
            // Each case maps the code a task sends to one pair of listener callbacks and a
            // broadcast action name, for example 1005515 from DeactivateUserTask to "deactivate".
            case 10151607:
                if (reslutType == 1) {
                    listener.onRegistrationFullSuccess(resultData);
                    broadcastUserStateChange(context, "fullregistration", true);
                } else {
                    listener.onRegistrationFullFail(resultData);
                    broadcastUserStateChange(context, "fullregistration", false);
                }
                break;
            // Both login codes share one handler, so the OAuth2 login (1314223) and the other
            // login task report to listeners in the same way.
            case 1314221:
            case 1314223:
                if (reslutType == 1) {
                    listener.onLoginSuccess(resultData);
                    broadcastUserStateChange(context, "login", true);
                } else {
                    listener.onLoginFail(resultData);
                    broadcastUserStateChange(context, "login", false);
                }
                break;
            case 1005258:
                //User Registration process
                if (reslutType == 1) {
                    listener.onRegistrationAnonSuccess(resultData);
                    broadcastUserStateChange(context, "anonregistration", true);
                } else {
                    listener.onRegistrationAnonFail(resultData);
                    broadcastUserStateChange(context, "anonregistration", false);
                }
                break;
            case 1379758:

                if (reslutType == 1) {
                    listener.onForgotPasswordSuccess(resultData);
                    broadcastUserStateChange(context, "forgotpasswd", true);
                } else {
                    listener.onForgotPasswordFail(resultData);
                    broadcastUserStateChange(context, "forgotpasswd", false);
                }
                break;
            // A logout clears the local user whatever "result_type_key" says, and it always
            // reports success.
            case 1314222:
                UserUtils.userLogoutLocal(context);
                listener.onLoggedOutSuccess(null);
                broadcastUserStateChange(context, "logout", true);
                break;
            case 1005515:
                if (reslutType == 1) {
                    listener.onDeActivateSuccess(resultData);
                    broadcastUserStateChange(context, "deactivate", true);
                } else {
                    listener.onDeActivateFail(resultData);
                    broadcastUserStateChange(context, "deactivate", false);
                }
                break;
            // The "is_upgrade" flag that upgradeUser sets to true decides whether an update is
            // reported as a full registration or as a plain user update.
            case AsyncTaskUpdateUser.TASK_CODE:
                if (resultData.getBoolean("is_upgrade")) {
                    if (reslutType == 1) {
                        listener.onRegistrationFullSuccess(resultData);
                        broadcastUserStateChange(context, "userupgrade", true);
                    } else {
                        listener.onRegistrationFullFail(resultData);
                        broadcastUserStateChange(context, "userupgrade", false);
                    }
                } else {
                    if (reslutType == 1) {
                        listener.onUserUpdateSuccess(resultData);
                        broadcastUserStateChange(context, "anonupgrade", true);
                    } else {
                        listener.onUserUpdateFail(resultData);
                        broadcastUserStateChange(context, "anonupgrade", false);
                    }
                }
                break;
        }
    }

    public void registerNewAnonUser() {
        AnonymousUserActivationTask auat = new AnonymousUserActivationTask(context, resultReceiver);
        auat.execute();
    }

    /**
     * When the upgrade setting is on, the anonymous user is upgraded, or registered if no session
     * exists. Otherwise a separate registration always starts.
     */
    public void registerNewFullUser(VGDUser nusr) {

        //Check if we are wanting to upgrade an anon user

        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.UPGRADE_ANON_USER_TO_REGISTERED)){
            upgradeUser(nusr);
        } else{
            RegisterUserTask registerTask = new RegisterUserTask(context, resultReceiver, nusr);
            registerTask.execute();
        }

    }

    public void updateUser(VGDUser uusr) {
        AsyncTaskUpdateUser updateTask = new AsyncTaskUpdateUser(context, resultReceiver, uusr, false);
        updateTask.execute();
    }

    /**
     * Logs the user in, through the OAuth2 login when OAuth2 is enabled and the token has been migrated.
     *
     * @param userEmail
     * @param passWrd
     */
    public void userLogin(String userEmail, String passWrd) {
        // OAuth2 login is used only when it is enabled and the stored migration state equals the
        // migrated value -1. Until then the token login task is used.
        boolean isOAuthUpgradeReq =  SdkSettingUtil.getBooleanSetting(context, SdkSetting.ENABLE_OAUTH2) &&
                (SettingsUtils.getOAuthMigrationState(context) == ServiceTokenMigrate.OAUTH2_MIGRATION_STATUS_MIGRATED);

        if (isOAuthUpgradeReq) {
            OAuth2LoginTask auth2LogTask = new OAuth2LoginTask(context, resultReceiver, userEmail, passWrd);
            auth2LogTask.execute();

        } else {
            LoginUserTask lgnUsrTsk = new LoginUserTask(context, resultReceiver, userEmail, passWrd);
            lgnUsrTsk.execute();
        }
    }

    public void userLogout() {
        LogoutUserTask lgutask = new LogoutUserTask(context, resultReceiver);
        lgutask.execute();
    }

    /**
     * No server call is made. Only the login broadcast and the settings refresh run.
     */
    public void userTokenLogin() {
        //When using tokens, we only need to notify the UI
        broadcastUserStateChange(context, EXTRA_LOGIN, true);

    }

    /**
     * For example, ("deactivate", true) sends extras {deactivate: true, datatype: "deactivate"}.
     * The service settings refresh runs after every broadcast.
     */
    private static void broadcastUserStateChange(Context context, String aAction, Boolean status) {
        //Send a stateChanged Broadcast
        Intent stateChangedIntent = new Intent(USER_STATE_CHANGED_BROADCAST);
        stateChangedIntent.putExtra(aAction, status);
        stateChangedIntent.putExtra(EXTRA_DATA_TYPE, aAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stateChangedIntent);

        //Update service
        ServiceUpdateSettings.updateSettings(context);

        //Update Service Notification icon
        if (EXTRA_LOGOUT.equals(aAction)) {
            VanguardService.updateNotificationOnLogout(context);
        }
    }

}

package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for registering a full user. It runs as a task
 * to keep network activity off the main thread.
 * 
 */

class RegisterUserTask extends TaskRunner<Void, Void, Bundle> {

	private final WeakReference<Context> contextRef;
	private final TalvariaResultReceiver receiver;
	private final VGDUser user;

	RegisterUserTask(Context context, TalvariaResultReceiver receiver, VGDUser user) {
		// The application context is stored weakly so the task does not hold an activity.
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.receiver = receiver;
		this.user = user;
	}

	@Override
	protected Bundle doInBackground(Void... arg0) {
        
		// Register user
        Bundle bundle = new FullUserRegistration(contextRef.get(), user).registerFullUser();

        // OAuth2 login is attempted only after a successful registration (result code 1) and only
        // when the setting enables it.
        if (bundle.getInt("result_type_key", -1) == 1
                && SdkSettingUtil.getBooleanSetting(contextRef.get(), SdkSetting.ENABLE_OAUTH2)) {
        	
        	// Login via OAuth2
        	// Get the tokens for subsequent requests in the service layer;
        	// only a failed login replaces the registration result
        	//
            Bundle loginBundle = new OAuthLoginTask(contextRef.get(), user.getAuthData().getLogin(), user.getAuthData()
                    .getPassword()).performOAuthLogin();
            // A successful login keeps the registration bundle, whose message is the user token; a
            // failed login replaces it so the caller sees the login error.
            if (loginBundle.getInt("result_type_key", -1) != 1) {
                return loginBundle;
            }
        }
        
        return bundle;
	}

	@Override
	protected void onPostExecute(Bundle results) {

		// Broadcast result
		//
		if (contextRef.get() != null && receiver != null)
			this.receiver.send(10151607, results);
	}
}

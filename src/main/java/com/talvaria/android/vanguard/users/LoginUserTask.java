/*
 * Logs a user in with a login and password off the main thread, stores the returned profile on the
 * device and reports the outcome to a result receiver. doInBackground builds the request from
 * device identity, the credentials, the required statistic types and, when positive, the app id,
 * then posts it to the login endpoint. On result code 1 it either updates the user already
 * matching the returned token and makes it the active user, or adds a new user carrying that
 * token. Statistics from the response are stored in both cases. onPostExecute sends the code and
 * the server's message with code 1314221.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.LoginUserRequest;
import com.talvaria.android.vanguard.webservicepojo.LoginUserResponse;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * This class logs the user in and sets the access guid in the user store. A
 * task is used to ensure network activity isn't on the main thread.
 * 
 */

class LoginUserTask extends TaskRunner<Void, Void, Pair<Integer, String>> {
	
	private final WeakReference<Context> contextRef;
	private final TalvariaResultReceiver receiver;
	/**
	 * Credentials as supplied by the caller, sent unchanged.
	 */
	private final String login;
	private final String password;

	public LoginUserTask(Context context, TalvariaResultReceiver receiver, String login, String password) {
		this.receiver = receiver;
		this.login = login;
		this.password = password;
		// Only the application context is kept, through a weak reference, so the calling activity
		// is not retained.
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
	}

	@Override
	protected Pair<Integer, String> doInBackground(Void... arg0) {
		int resultcode = 0;
		String message = "";

		// Get all required params from settings
		//
		LoginUserRequest request;
		request = new LoginUserRequest();
		request.setClientid(SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.CLIENT_ID));
		request.setDeviceid(DeviceUtils.getDeviceID(contextRef.get()));
		request.setPushtoken(DeviceUtils.getGCMToken(contextRef.get()));
		request.setLogin(login);
		// Email is always sent empty; login and password carry the credentials.
		request.setEmail("");
		request.setPassword(password);
		// Lists the statistic types the service should return; they come back in the response and
		// are stored on success.
		request.setStats(UserUtils.getRequiredStatTypes(contextRef.get()));
		
		int appId = SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.APP_ID);
		// The app id is included only when positive; a setting of 0 leaves it out of the request.
		if (appId > 0) {
			request.setAppid(appId);
		}

		Gson gson = new Gson();
		String jsonRequest = gson.toJson(request);

		// Check the request is not empty and a connection is possible
		//
		if (StringUtils.isNullOrWhiteSpace(jsonRequest) || !HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false))
			return new Pair<Integer, String>(98304, contextRef.get()
					.getResources().getString(R.string.no_internet_connection));

		// The endpoint is the configured base URL with the login path appended.
		String URL = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/login";

		// Post login request to service
		//
		HTTPRequestResult result = HTTPUtils.processJSONRequest(contextRef.get(), URL, false, false, jsonRequest, true);

		String responseString;

		// No result, or one with an exception, gives code 0 with the general error text before any
		// status is logged.
		if (result == null || result.getException() != null) {
			resultcode = 0;
			message = contextRef.get().getResources().getString(R.string.general_error);
			return new Pair<Integer, String>(resultcode, message);
		}
		ExternalLogger.v(contextRef.get(), "AsyncTaskUserLogin", "status code:" + result.getStatusCode());

		// Only status 200 is parsed; other statuses give code 0 with the general error text.
		if (result.getStatusCode() == 200) {
			responseString = StringUtils.convertStreamToString(contextRef.get(), result.getStream(), "UTF-8");
			
			HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), responseString);

			LoginUserResponse response;
			response = gson.fromJson(responseString, LoginUserResponse.class);
			// An empty body makes Gson return null, which is reported as code 0.
			if (response == null)
				return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.general_error));

			// Only code 1 touches local storage; for any other code the server's code and message
			// are still returned below.
			if (response.getResultcode() == 1) {
				// Store user
				//
				VGDUser user = new VGDUser(null);
				// Date of birth is converted only when present, since an empty or blank value
				// cannot be parsed with this pattern.
				if (!StringUtils.isNullOrWhiteSpace(response.getUser().getDob()))
					user.setDob(ConversionUtils.UTCToEpoch(contextRef.get(), response.getUser().getDob(),
							"yyyy-MM-dd'T'HH:mm:ss.SSS"));
				user.setEmail(response.getUser().getEmail());
				user.setFirstName(response.getUser().getFirstname());
				user.getAuthData().setLogin(response.getUser().getLogin());
				user.setPostCode(response.getUser().getPostcode());
				user.setRegion(response.getUser().getRegion());
				user.setSurName(response.getUser().getSurname());
				user.setVrm(response.getUser().getVrm());
				user.setIsAnonUser(false);
				// The access guid is set on every stored user, but the token is set only in the
				// new-user branch below.
				user.getAuthData().setAccessGuid(response.getAccessGuid());
				user.setGender(response.getUser().getGender());
				user.setClientName(response.getClientName());
				user.setLoyaltyNumber(response.getUser().getLoyaltynumber());
				user.setRegistrationDate(ConversionUtils.UTCToEpoch(contextRef.get(),
						response.getUser().getRegistrationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS"));
				user.setScoreNarrative(user.getScoreNarrative());
				
				// Looks up a stored user by the returned token; a positive id means this account
				// is already on the device.
				int userId = UserUtils.getUserIdFromUserToken(contextRef.get(), response.getUsertoken());
				if (userId > 0) {
					// The found user is made active and all other users are deactivated before its
					// profile is updated from the response.
					UserUtils.setUserAsActive(contextRef.get(), userId);
					UserUtils.deactivateOtherUsers(contextRef.get(), userId);
					UserUtils.updateUserOnDevice(contextRef.get(), user);
					UserUtils.insertUpdateStats(contextRef.get(), response.getStats());
				} else {
					// A user not found by token is stored as new and carries the returned token.
					user.getAuthData().setUserToken(response.getUsertoken());
					UserUtils.addUserToDevice(contextRef.get(), user);
					UserUtils.insertUpdateStats(contextRef.get(), response.getStats());
				}
			}
			// Code and message come from the server on both success and failure; unlike
			// activation, success does not return the token.
			resultcode = response.getResultcode();
			message = response.getResultmessage();
			
		} else {
			// Any non-200 status gives code 0 with the general error text.
			resultcode = 0;
			message = contextRef.get().getResources().getString(R.string.general_error);
		}

		return new Pair<Integer, String>(resultcode, message);
	}

	@Override
	protected void onPostExecute(Pair<Integer, String> results) {
		// Broadcast result
		// Add status to bundle
		//
		if (contextRef.get() != null && receiver != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("result_type_key", results.first);
			bundle.putString("result_message_key", results.second);
			// Sends with code 1314221 under the same keys as the other user tasks.
			this.receiver.send(1314221, bundle);
		}

	}

}

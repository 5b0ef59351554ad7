/*
 * Activates an anonymous user with the service off the main thread and reports the outcome to a
 * result receiver. doInBackground builds a request from the client id, device id and push token
 * and serialises it with Gson. It posts the request to the anonymous activation endpoint and, on
 * result code 1, stores a new anonymous user holding the returned token and access guid. It yields
 * a pair of result code and message, which onPostExecute packs into a Bundle and sends with code
 * 1005258.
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
import com.talvaria.android.vanguard.webservicepojo.ActivateUserResponse;
import com.talvaria.android.vanguard.webservicepojo.UserDetailsAnonymousRequest;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * This class contains code to activate a user in the anonymous state.
 * 
 * A task is used to ensure network activity isn't on the main thread.
 * 
 */

class AnonymousUserActivationTask extends TaskRunner<Void, Void, Pair<Integer, String>> {

	/**
	 * Weak reference to the application context; onPostExecute sends nothing once it has been
	 * cleared.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * Receiver for the result Bundle; when it is null, no result is sent.
	 */
	private final TalvariaResultReceiver receiver;

	public AnonymousUserActivationTask(Context context, TalvariaResultReceiver receiver) {
		this.receiver = receiver;
		// Keeps the application context rather than the one passed in, so a short-lived activity
		// is not retained while the task runs.
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
	}

	@Override
	protected Pair<Integer, String> doInBackground(Void... arg0) {
		
		// These hold the result only on the HTTP 200 path; every other path returns its own pair.
		int resultcode = 0;
		String message = "";
		VGDUser user = null;

		// Build the activation request
		//
		UserDetailsAnonymousRequest request = new UserDetailsAnonymousRequest();
		request.setClientid(SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.CLIENT_ID));
		request.setDeviceid(DeviceUtils.getDeviceID(contextRef.get()));
		request.setPushtoken(DeviceUtils.getGCMToken(contextRef.get()));

		Gson gson = new Gson();
		String jsonRequest = gson.toJson(request);

		// Check the request is not empty and a connection is possible
		// (WiFi only if journey upload is restricted to WiFi)
		//
		if (StringUtils.isNullOrWhiteSpace(jsonRequest)
				|| !HTTPUtils.isHTTPConnectionPossible(contextRef.get(),
						SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get())))
			return new Pair<Integer, String>(98304, contextRef.get()
					.getResources().getString(R.string.no_internet_connection));

		// The endpoint is the configured service base URL with the anonymous activation path
		// appended.
		String URL = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/activate/anonymous";

		// Post request to service
		//
		HTTPRequestResult result = HTTPUtils.processJSONRequest(contextRef.get(), URL, false, false, jsonRequest,
				true);

		// Only a non-null result with no exception and status 200 is parsed; any other outcome,
		// including a non-200 status, becomes code 0 with the general error text.
		if (result != null && result.getException() == null && result.getStatusCode() == 200) {
			String responseString = StringUtils.convertStreamToString(contextRef.get(), result.getStream(), "UTF-8");

			// The raw body goes to the HTTP logger selected in settings before it is parsed.
			HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), responseString);

			ActivateUserResponse response;
			response = gson.fromJson(responseString, ActivateUserResponse.class);
			// Gson returns null for an empty body, so that case is reported as code 0 with the
			// general error text.
			if (response == null)
				return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.general_error));

			// A result code of 1 marks success; any other code keeps the server's message and
			// stores nothing.
			if (response.getResultcode() == 1) {
				// Store user
				user = new VGDUser(null);
				// The new user carries only the token, the access guid and the anonymous flag; no
				// profile fields are set.
				user.getAuthData().setUserToken(response.getUsertoken());
				user.getAuthData().setAccessGuid(response.getAccessGuid());
				
				user.setIsAnonUser(true);

				// The user is stored before the result is returned, so a receiver handling code 1
				// can already find it on the device.
				UserUtils.addUserToDevice(contextRef.get(), user);
				// On success the message slot carries the user token, not readable text.
				message = response.getUsertoken();
			} else {
				message = response.getResultmessage();
			}

			// The server's code is passed through unchanged.
			resultcode = response.getResultcode();

		} else {
			resultcode = 0;
			message = contextRef.get().getResources().getString(R.string.general_error);
			return new Pair<Integer, String>(resultcode, message);
		}
		
		return new Pair<Integer, String>(resultcode, message);
	}

	@Override
	protected void onPostExecute(Pair<Integer, String> results) {

		// Broadcast result
		// Add status to bundle
		//
		if (contextRef.get() != null) {
			if (receiver != null) {
				Bundle bundle = new Bundle();
				// The receiver reads the code under result_type_key and the message under
				// result_message_key; 1005258 identifies this result.
				bundle.putInt("result_type_key", results.first);
				bundle.putString("result_message_key", results.second);
				this.receiver.send(1005258, bundle);
			}
		}
	}
}

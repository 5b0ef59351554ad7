/*
 * Logs the active user out with the service off the main thread and reports the outcome to a
 * result receiver. When OAuth2 is off, doInBackground puts the active user's token in the request
 * and stops early with code 0 and "No user token" if none is stored; with OAuth2 on, the request
 * carries no token. A result code of 1 from the logout endpoint clears stored journey statistics
 * when automatic statistics fetching is enabled. Failures use the unknown error text, and
 * onPostExecute sends the code and message with code 1314222.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.journeys.statistics.ServiceGetJourneyStatistics;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.vanguard.webservicepojo.LogoutUserRequest;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * This class logs out the network layer. A task is used to ensure network 
 * activity isn't on the main thread.
 */

class LogoutUserTask extends TaskRunner<Void, Void, Pair<Integer, String>> {

	private final WeakReference<Context> contextRef;
	private final TalvariaResultReceiver receiver;
	/**
	 * Set only in doInBackground, and only when OAuth2 is off.
	 */
	private String userToken;

	public LogoutUserTask(Context context, TalvariaResultReceiver receiver) {
		this.receiver = receiver;
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
	}

	@Override
	protected Pair<Integer, String> doInBackground(Void... arg0) {

		int resultcode = 0;
		String message = "";
		String responseString;

		// Check user token is set
		//
		LogoutUserRequest request;
		request = new LogoutUserRequest();

		// With OAuth2 on, no user token is put into the request.
		if (!UserUtils.isOAuth2Enable(contextRef.get())) {
			userToken = UserUtils.getActiveUserToken(contextRef.get());
			// A missing token ends the task with code 0 and a fixed message, before any connection
			// check.
			if (userToken == null)
				return new Pair<Integer, String>(resultcode, "No user token");
			else
				request.setUsertoken(userToken);
		}

		Gson gson = new Gson();
		String jsonRequest = gson.toJson(request);

		// Check the request is not empty and a connection is possible
		//
		if (StringUtils.isNullOrWhiteSpace(jsonRequest)
				|| !HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false))
			return new Pair<Integer, String>(98304, contextRef.get()
					.getResources().getString(R.string.no_internet_connection));

		// The endpoint is the configured base URL with the logout path appended.
		String URL = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/logout";

		// Post logout request to service
		//
		HTTPRequestResult result = HTTPUtils.processJSONRequest(contextRef.get(), URL, false, false, jsonRequest, true);

		// Transport failures report the unknown error text here, not the general error text used
		// by login and activation.
		if (result == null || result.getException() != null) {
			resultcode = 0;
			message = contextRef.get().getResources().getString(R.string.unknown_error);
			return new Pair<Integer, String>(resultcode, message);
		}
		ExternalLogger.v(contextRef.get(), "AsyncTaskUserLogout", "status code:" + result.getStatusCode());

		if (result.getStatusCode() == 200) {
			responseString = StringUtils.convertStreamToString(contextRef.get(), result.getStream(), "UTF-8");

			HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), responseString);
			
			GenericResponse response;

			response = gson.fromJson(responseString, GenericResponse.class);
			// An empty body makes Gson return null, reported as code 0 with the unknown error
			// text.
			if (response == null)
				return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.unknown_error));

			resultcode = response.getResultcode();
			// Local data is touched only on code 1, and then only the statistics cache.
			if (resultcode == 1) {
				
				// If we are storing statistics, clear them.
				//
				if (SdkSettingUtil.getBooleanSetting(contextRef.get(), SdkSetting.FETCH_AUTO_STATISTICS))
					ServiceGetJourneyStatistics.clearData(contextRef.get());
			}
			// The server's message is returned for every parsed response, success or not.
			message = response.getResultmessage();

		} else {
			resultcode = 0;
			message = contextRef.get().getResources().getString(R.string.unknown_error);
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
			// Sends with code 1314222 under the shared Bundle keys.
			this.receiver.send(1314222, bundle);
		}
	}
}

/*
 * Sends this device's profile to the server's "/device/update" endpoint and reports the outcome to
 * a listener. doInBackground reads the stored device row and fills a DeviceProfileRequest from it,
 * from the live Build values and from SDK settings. It posts that request as JSON and, when the
 * server answers with result code 1, writes the sent Build and locale values back to the local row
 * with "h" set to 1. onPostExecute then chooses the listener callback from the result code. Both
 * methods read the application context through a weak reference.
 */
package com.talvaria.android.vanguard.devices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderDevices;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.DeviceProfileRequest;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;

public class AsyncTaskUpdateDevice extends TaskRunner<Void, Void, UpdateDeviceResponse> {
	// Activity/Context reference
	private final WeakReference<Context> contextRef;
	/**
	 * May be null, in which case onPostExecute makes no callback at all.
	 */
	private final IAsyncTaskUpdateDeviceListener listener;
	
	public interface IAsyncTaskUpdateDeviceListener {
		public void onDeviceCreated(String resultMessage);
		public void onDeviceCreationFailed(int errorCode, String errorMessage);
	}
	
	/**
	 * The caller's context is reduced to its application context, so a non-null context is
	 * required here.
	 */
	public AsyncTaskUpdateDevice(Context context, IAsyncTaskUpdateDeviceListener listener) {
		this.listener = listener;
		
		// Use application context only
		contextRef = new WeakReference<Context>(context.getApplicationContext());
	}
	
	@Override
	protected UpdateDeviceResponse doInBackground(Void... params) {				
		// Local Variables
		Gson gson = new Gson();
    	String json = "";
    	UpdateDeviceResponse response = new UpdateDeviceResponse();
		
		// Create the request parameter object
		DeviceProfileRequest request = new DeviceProfileRequest();
		
		//Get device details
		Cursor cursor = null;		
		
		try {
			cursor = contextRef.get().getContentResolver().query(ProviderDevices.getDevicesGetDetails(contextRef.get()), 
				null, null, null, null);
			
			// With no stored row the request keeps its default fields and is still serialised and
			// sent.
			if(cursor != null && cursor.moveToFirst()) {
				// Only the device id ("a") and nickname ("f") come from the stored row; the
				// hardware and OS fields use the current Build values.
				request.setDeviceid(cursor.getString(cursor.getColumnIndex("a")));
				request.setType(1);
				request.setOs("Android");
				request.setManufacturer(Build.MANUFACTURER);
				request.setModel(Build.MODEL);
				request.setFirmware(Build.VERSION.RELEASE);				
				request.setBuild(Build.ID);
				request.setNickname(cursor.getString(cursor.getColumnIndex("f")));
				request.setClientid(SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.CLIENT_ID));
				request.setAppid(SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.APP_ID));
				request.setLocale(LocaleUtils.getLocale().toString());
				request.setPushtoken(DeviceUtils.getGCMToken(contextRef.get()));
				request.setPushTokenType(SdkSettingUtil.getStringSetting(contextRef.get(), SdkSetting.PUSH_TOKEN_TYPE));
			}
		} catch(Exception e) {
			ExternalLogger.ex(contextRef.get(), "AsyncTaskUpdateDevice", e);
			
			// The failure is logged and rethrown, so nothing is sent with a half-filled request;
			// the finally block still closes the cursor.
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		// Convert the request object to string
		json = gson.toJson(request);		
						
		//Make sure we have a valid JSON text or an internet connection
		if(StringUtils.isNullOrWhiteSpace(json) || 
				!HTTPUtils.isHTTPConnectionPossible(contextRef.get(), SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get()))) {					
			// ServiceUpdateDeviceProfile sends the same code to its receiver in this case. The
			// status code stays 0, so the listener gets onDeviceCreationFailed(0, message).
			response.setResultcode(98304);
			response.setResultmessage(contextRef.get().getResources().getString(R.string.no_internet_connection));
		} else {		    
			// Send the request
			String serviceURL = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/device/update";		
			HTTPRequestResult httpResponse = HTTPUtils.processJSONRequest(contextRef.get(), serviceURL, false, false, json, true);
						 
		    String json2 = "";
		    		    		    
		    // A missing result or one carrying an exception ends as "General error" with status
		    // code 0.
		    if(httpResponse != null && httpResponse.getException() == null) {
		    	response.setStatusCode(httpResponse.getStatusCode());
		    	
		    	// A 401 body is parsed as well, so the server's own result code and message reach
		    	// the listener. Any other status becomes "General error".
		    	if(httpResponse.getStatusCode() == 200 ||
						httpResponse.getStatusCode() == 401) {
					// Read the response body
		    		json2 = StringUtils.convertStreamToString(contextRef.get(), httpResponse.getStream(), "UTF-8");
					
		    		//Log the response
					HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), json2);
					
					// Convert the text to the response object
					GenericResponse newRecordResponse = gson.fromJson(json2, GenericResponse.class);
					// If the body is empty, gson returns null and a general error is
					// returned.
					if(newRecordResponse == null) {
						// The status code is reset from the HTTP value to 0, so the failure
						// callback cannot be told apart from a transport error.
						response.setStatusCode(0);
						response.setResultmessage("General error");
						return response;
					}
					// Only a result code of 1 counts as success in onPostExecute; any other value
					// takes the failure path.
					response.setResultcode(newRecordResponse.getResultcode());
			
					// Check the response
					if(newRecordResponse.getResultcode() == 1) {
						//Store the device details in our local table (with vulcan updated flag set)
						ContentValues updateValues = new ContentValues();
						
						// Setting "h" to 1 marks the profile as synced, which is what
						// deviceUpdatedWithVulcan and ServiceUpdateDeviceProfile check. The
						// written "d" and "j" become the baseline that later OS and locale change
						// checks compare against.
						updateValues.put("h", Integer.valueOf(1));
						updateValues.put("b", Build.MANUFACTURER);
						updateValues.put("c", Build.MODEL);
						updateValues.put("d", Build.VERSION.RELEASE);
						updateValues.put("e", Build.ID);
						updateValues.put("j", LocaleUtils.getLocale().toString());
						
						contextRef.get().getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(contextRef.get()), 
																 updateValues, null, null);
						
						//Return success
						response.setResultmessage(newRecordResponse.getResultmessage());
					} else {
						//Return error
						response.setResultmessage(newRecordResponse.getResultmessage());
					}
		    	} else {
		    		//Return error
					response.setStatusCode(0);
					response.setResultmessage("General error");
		    	}
		    } else {
		    	//Return error
		    	response.setStatusCode(0);
				response.setResultmessage("General error");
		    }					   
		}
				
		return response;			
	}
	
	/**
	 * Handle the result from our doInBackground method
	 */
	@Override
	protected void onPostExecute(UpdateDeviceResponse result) { 				
		// If the application context has been collected, no callback is made.
		if(contextRef.get() == null) return;
		
		if(listener != null) {		
			//Device updated
			if(result.getResultcode() == 1) {
				listener.onDeviceCreated(result.getResultmessage());
			} else { //Device NOT updated
				// The error code passed on is the HTTP status, not the result code. For example, a
				// 200 reply with result code 2 gives onDeviceCreationFailed(200, serverMessage).
				listener.onDeviceCreationFailed(result.getStatusCode(), result.getResultmessage());
			}
		}
	}
}

package com.talvaria.android.vanguard.devices;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderDevices;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.webservicepojo.DeviceProfileRequest;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

/**
 * Service that syncs the users device profile with Vulcan.
 */
public class ServiceUpdateDeviceProfile extends JobIntentServiceBase {	
	/** Standard Android tag for reporting */
    private static final String logTag = ServiceUpdateDeviceProfile.class.getSimpleName();
        
    /**
     * Contains the result code sent back to the UI component from the service. For instance was the
     * device profile successful (or not) update with Vulcan
     */
    public static final String TAG_RESULT_CODE = "result_code";    
                    
    /**
     * Empty public constructor, so the service class can be created with no arguments.
     */
    public ServiceUpdateDeviceProfile() {                
    }
    
    /**
     * Returns true when the profile was already synced or the sync succeeded; false on every
     * failure path.
     */
    @Override
    protected boolean doServiceWork(ResultReceiver receiver, Intent intent) {
    	boolean result = false;
    	    					
		// Both checks run before the sync-state read, so the stored OS and locale columns are
		// refreshed before any request is built from them.
		boolean osUpdated = hasOSUpdated();
		
		// "d", "e" and "j" are written and "h" is cleared, so an OS or locale change alone
		// triggers a resend.
		if(osUpdated || isLocaleUpdated()) {
			//Store the current OS and locale details in the DB	
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("d", Build.VERSION.RELEASE);			
			contentvalues.put("e", Build.ID);
			contentvalues.put("j", LocaleUtils.getLocale().toString());
			contentvalues.put("h", Integer.valueOf(0));
			
			getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(ServiceUpdateDeviceProfile.this), 
										contentvalues, null, null); 
		}				
		
		// Has the device profile already been synced with Vulcan?
		boolean hasDeviceBeenUpdated = false;
		Cursor cursor = null;
				
		try {
			cursor = getContentResolver().query(ProviderDevices.getDevicesGetSyncState(ServiceUpdateDeviceProfile.this), 
					null, null, null, null);

    		if(cursor != null) {
    			if(cursor.moveToFirst()) {
    				// Only the exact value 1 skips the network request; no row means the request
    				// is sent.
    				if(cursor.getInt(cursor.getColumnIndex("h")) == 1) {
    					hasDeviceBeenUpdated = true;
    				}
    			}
    		}
		} catch(Exception e) {
			ExternalLogger.ex(ServiceUpdateDeviceProfile.this, "ServiceUpdateDeviceProfile", e);
			
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
					
		// Check if we need to update vulcan with the users device profile (e.g. GCM Token, OS changed)
		if(!hasDeviceBeenUpdated) {
			// Local Variables
	        Gson gson = new Gson();
	    	String json = "";
			
			// Create the request parameter object
			DeviceProfileRequest request = new DeviceProfileRequest();
						
			//Get device details			
			cursor = getContentResolver().query(ProviderDevices.getDevicesGetDetails(ServiceUpdateDeviceProfile.this), 
				null, null, null, null);
			
			try {
				// Unlike the async task, manufacturer, model, firmware and build come from the
				// stored row, which was refreshed above when the OS changed.
				if(cursor != null && cursor.moveToFirst()) {
					request.setDeviceid(cursor.getString(cursor.getColumnIndex("a")));
					request.setType(1);
					request.setOs("Android");
					request.setManufacturer(cursor.getString(cursor.getColumnIndex("b")));
					request.setModel(cursor.getString(cursor.getColumnIndex("c")));
					request.setFirmware(cursor.getString(cursor.getColumnIndex("d")));
					request.setBuild(cursor.getString(cursor.getColumnIndex("e")));
					request.setNickname(cursor.getString(cursor.getColumnIndex("f")));
					// No app ID or push token is set in this request, unlike in
					// AsyncTaskUpdateDevice.
					request.setClientid(SdkSettingUtil.getIntegerSetting(getApplicationContext(), SdkSetting.CLIENT_ID));		
					request.setLocale(LocaleUtils.getLocale().toString());					
					request.setPushTokenType(SdkSettingUtil.getStringSetting(this, SdkSetting.PUSH_TOKEN_TYPE));
				}
			} catch(Exception e) {
				ExternalLogger.ex(ServiceUpdateDeviceProfile.this, "ServiceUpdateDeviceProfile", e);
				
				throw e;
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
	 		// Convert the request object to string
	 		json = gson.toJson(request);		
	 							
	 		//Make sure we have a valid JSON text or an internet connection
	 		if(StringUtils.isNullOrWhiteSpace(json) || 
	 				!HTTPUtils.isHTTPConnectionPossible(ServiceUpdateDeviceProfile.this, 
	 						SettingsUtils.getJourneyUploadUseWifiOnly(ServiceUpdateDeviceProfile.this))) {
	 			// Sends the same 98304 code as the async task; the method then returns false.
	 			if (receiver != null)
    	        	receiver.send(98304, null);
	 		} else {		    
	 			// Send the request
	 			String serviceURL = SettingsUtils.getServiceBaseUrl(ServiceUpdateDeviceProfile.this) + "/device/update";		
	 			HTTPRequestResult httpResponse = HTTPUtils.processJSONRequest(ServiceUpdateDeviceProfile.this, serviceURL, false, false, json, true);
	 						 
	 		    String json2 = "";
	 		    
	 			GenericResponse response = null;
	 		    
	 		    if(httpResponse != null && httpResponse.getException() == null) {
	 		    	// Only a 200 is parsed here; any other status returns false with no message to
	 		    	// the receiver.
	 		    	if(httpResponse.getStatusCode() == 200) {
	 					// Read the response body
	 		    		json2 = StringUtils.convertStreamToString(ServiceUpdateDeviceProfile.this, httpResponse.getStream(), "UTF-8");
	 					
	 		    		//Log the response
	 					HTTPLogger.logResult(ServiceUpdateDeviceProfile.this, SettingsUtils.getHttpLogger(ServiceUpdateDeviceProfile.this), json2);
	 					
	 					// Convert the text to the response object
	 					response = gson.fromJson(json2, GenericResponse.class);
	 			
	 					// Check the response
	 					if(response != null && response.getResultcode() == 1) {
	 						//Store the device details in our local table (with vulcan updated flag set)
	 						ContentValues updateValues = new ContentValues();		
	 						
	 						// Only the sync flag is set; the build and locale columns were already
	 						// written earlier in this method.
	 						updateValues.put("h", Integer.valueOf(1));	 						
	 						
	 						getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(ServiceUpdateDeviceProfile.this), 
	 																 updateValues, null, null);
	 									 						
	 						result = true;
	 												
	 						// 5376 goes to the receiver only on success; on a non-1 result code it
	 						// gets no message.
	 						if (receiver != null)
	 				        	receiver.send(5376, null);
	 					}
	 		    	}
	 		    }					   
	 		}
		} else {
			result = true;
		}
	    		
		return result;
    }
    
    private boolean hasOSUpdated() {
    	boolean osUpdated = false;
    	Cursor cursor = null;
    	
    	try {
    		cursor = getContentResolver().query(ProviderDevices.getDevicesGetDetails(ServiceUpdateDeviceProfile.this), 
    				null, null, null, null);
        	
        	if(cursor != null && cursor.moveToFirst()) {
    			// Did the firmware change?					
    			if(!cursor.getString(cursor.getColumnIndex("d")).equalsIgnoreCase(Build.VERSION.RELEASE)) {
    				osUpdated = true;
    			}				
    		}
    	} catch(Exception e) {
    		ExternalLogger.ex(ServiceUpdateDeviceProfile.this, "ServiceUpdateDeviceProfile", e);
    		
    		throw e;
    	} finally {
    		if(cursor != null)
    			cursor.close();
    	}

    	return osUpdated;
    }
    
    private boolean isLocaleUpdated() {
    	boolean localeUpdated = false;
    	Cursor cursor = null;
    	
    	try {
    		cursor = getContentResolver().query(ProviderDevices.getDevicesGetDetails(ServiceUpdateDeviceProfile.this), 
    				null, null, null, null);
        	
        	if(cursor != null && cursor.moveToFirst()) {
            	// A null stored locale counts as changed, so the current locale gets written the
            	// first time.
            	if(!cursor.isNull(cursor.getColumnIndex("j"))) {
            		if(!cursor.getString(cursor.getColumnIndex("j")).equalsIgnoreCase(
    						LocaleUtils.getLocale().toString())) {
    					localeUpdated = true;
    				}
            	} else {
            		localeUpdated = true;
            	}									
    		}
    	} catch(Exception e) {
    		ExternalLogger.ex(this, "isLocaleUpdated", e);
    		
    		throw e;
    	} finally {
    		if(cursor != null)
    			cursor.close();
    	}

    	return localeUpdated;
    }    
    
}

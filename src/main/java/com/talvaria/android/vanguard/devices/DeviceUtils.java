package com.talvaria.android.vanguard.devices;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.ResultReceiver;

import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.sqlite.ProviderDevices;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Static helpers reading and writing the single local device row through ProviderDevices.
 */
public class DeviceUtils {	
	/**
	 * Get the deviceID of the current device which is associated with the current logged in user
	 * @param context
	 * @return The deviceID
	 */
	public static String getDeviceID(Context context) {
		// Returns "" rather than null when no row exists.
		String deviceID = "";
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetId(context), 
				null, null, null, null);
		
		try {
	   		if(cursor != null) {
	   			if (cursor.moveToFirst()) {
	   				deviceID = cursor.getString(cursor.getColumnIndex("a"));
	   			}
	   		}
		} catch(Exception e) {
			ExternalLogger.ex(context, "getDeviceID", e);
			
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return deviceID;
	}
	
	/**
	 * Gets the name of the current device
	 * @param context
	 * @return The name of the device
	 */
	public static String getDeviceName(Context context) {
		// Unlike getDeviceID, returns null when no row exists.
		String deviceName = null;
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetName(context), 
				null, null, null, null);
		
		try {
	   		if(cursor != null) {
	   			if (cursor.moveToFirst()) {
	   				deviceName = cursor.getString(cursor.getColumnIndex("f"));
	   			}
	   		}
		} catch(Exception e) {
			ExternalLogger.ex(context, "getDeviceName", e);
			
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return deviceName;
	}
	
	/**
	 * Get the currently saved gcm token for this device
	 * @param context
	 * @return The current gcm token for this device or null is none
	 */
	public static String getGCMToken(Context context) {
		String gcmToken = null;
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetGcmToken(context), 
				null, null, null, null);
		
		try {
	   		if(cursor != null) {
	   			if (cursor.moveToFirst()) {
	   				gcmToken = cursor.getString(cursor.getColumnIndex("g"));
	   			}
	   		}
		} catch(Exception e) {
			ExternalLogger.ex(context, "getGCMToken", e);
			
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return gcmToken;
	}	
	
	/**
	 * Check to see if the current devices operating system has been updated (since last sync with vulcan)
	 * @param context
	 * @return true if OS has updated since last sync
	 */
	public static boolean hasOSUpdated(Context context) {
		boolean osUpdated = false;
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetDetails(context), 
				null, null, null, null);
		
		try {
	    	if(cursor != null) {
				if(cursor.moveToFirst()) {				
					// Did the firmware change?		
					if(!cursor.getString(cursor.getColumnIndex("d")).equalsIgnoreCase(Build.VERSION.RELEASE)) {
						osUpdated = true;
					}
				}
			}
		} catch(Exception e) {
			ExternalLogger.ex(context, "hasOSUpdated", e);
			
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return osUpdated;
	}
	
	/**
	 * Has the device profile been synced with vulcan?
	 * @param context
	 * @return true if the device has been updated with vulcan
	 */
	public static boolean deviceUpdatedWithVulcan(Context context) {
		boolean deviceUpdated = false;
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetSyncState(context), 
				null, null, null, null);
   		
   		try {
   			if(cursor != null) {
	   			if (cursor.moveToFirst()) {
	   				// Only the exact value 1 counts as synced; any other value, or no row, gives
	   				// false.
	   				if(cursor.getInt(cursor.getColumnIndex("h")) == 1) {
	   					deviceUpdated = true;
	   				}
	   			}
	   		}
		} catch (Exception e) {
			ExternalLogger.ex(context, "deviceUpdatedWithVulcan", e);
			
			throw e;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return deviceUpdated;
	}
	
	/**
	 * Has the current gcm token been synced?
	 * @param context
	 * @return true if the current gcm token has been synced
	 */
	public static boolean isGcmSynced(Context context) {
		boolean gcmSynced = false;
		Cursor cursor = context.getContentResolver().query(ProviderDevices.getDevicesGetDetails(context), 
				null, null, null, null);
		
		try {
			if(cursor != null) {
				if(cursor.moveToFirst()) {				
					//Has the GCM changed?					
					if (cursor.getInt(cursor.getColumnIndex("i")) == 1) {
						gcmSynced = true;
					}
				}
			}
		} catch(Exception e) {
			ExternalLogger.ex(context, "isGcmSynced", e);
			
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}	
		
		return gcmSynced;
	}
	
	/**
	 * Update the GCM Token
	 * @param newGCMToken
	 * @return true if successful
	 */
	public static boolean updateGCMToken(Context context, String newGCMToken) {
		// Setting a new token resets "i" to 0 so it is resent, while "h" is written back with its
		// current value.
		boolean success = false;
		
		//Can we update vulcan now?		  		
		boolean hasVulcanBeenSynced = DeviceUtils.deviceUpdatedWithVulcan(context);		
		
		//Put the GCM token into DB		
		ContentValues contentvalues = new  ContentValues();
	  		  		  		
		contentvalues.put("g", newGCMToken);
		contentvalues.put("i", Integer.valueOf(0));
		// Written explicitly so this update keeps the existing sync flag rather than changing it.
		contentvalues.put("h", Integer.valueOf(hasVulcanBeenSynced ? 1 : 0));
	  		  		  		  		
		int updateCount = context.getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(context), 
				  									   contentvalues, null, null);
		
		// False when the provider updated no rows, for example when no device row exists yet.
		if(updateCount > 0) {
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Update the device's name
	 * @param context
	 * @param newDeviceName
	 * @return true if successful
	 */
	public static boolean updateDeviceName(Context context, String newDeviceName) {
		boolean success = false;
		
		// Put deviceName into DB	
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("f", newDeviceName);
		
		// Update localdb
		int updateCount = context.getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(context), 
				  									   						contentvalues, 
				  									   						null, 
				  									   						null);
		
		if(updateCount > 0) {
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Sync the users device profile with Vulcan (if needed)
	 * @param context
	 * @param receiver
	 */	
	public static void syncToVulcanIfNeeded(Context context, ResultReceiver receiver) {
		//Send a message to the vulcan service via an intent with the receiver included		    
	    Intent intent = new Intent();
	    
	    intent.putExtra("service_receiver", receiver);
	    
	    // The receiver travels in the intent under "service_receiver"; the service decides whether
	    // a sync is needed.
	    JobIntentServiceBase.enqueueWork(context, intent, ServiceUpdateDeviceProfile.class);		
	}
}

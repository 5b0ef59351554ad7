package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDSettingsManager;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDConfiguration;
import com.rallevio.risk.telematics.vanguard.sdk.settings.VGSdkDefaultSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Reads and writes SDK settings by string key, and exposes the key names as public static fields.
 */
public class VGDSettingsManager implements IVGDSettingsManager {
	private final Context appContext;

	public VGDSettingsManager(Context context) {
		// Be sure to get application context from context passed in.		
		this.appContext = context.getApplicationContext();			
	}
	
	
	/**
	 * Initializes the settings. Applies the default settings if the client
	 * settings have not been initialized yet, then updates the logger
	 * with the configured log level and settings.
	 */
	public static void initializeSettings(Context context) {
		// Defaults are written only on first use; once INITIALIZED_CLIENT_SETTINGS is true, stored
		// client values are kept.
		if(!SdkSettingUtil.getBooleanSetting(context, SdkSetting.INITIALIZED_CLIENT_SETTINGS)) {
			VGSdkDefaultSettings.set(context, null);
		}
		
		// The logger is updated after the defaults may have been applied, so it picks up the
		// stored log level.
		ExternalLogger.setLogLevel(SettingsUtils.getLogLevel(context));
		ExternalLogger.updateSettings(context);
	}	
	
	
	//Setting to enable or disable the collection of journey data.
	public static String VGDSettingJourneyCollectionEnabled = SdkSetting.VGDSettingJourneyCollectionEnabled.getColumnName();
			
	
	//Setting to enable or disable the automatic start of journey recording.
	public static String VGDSettingJourneyAutostartEnabled = SdkSetting.VGDSettingJourneyAutostartEnabled.name();
	
	//Setting for the distance used for journey autostart.
	public static String VGDSettingJourneyAutostartDistance = SdkSetting.VGDSettingJourneyAutostartDistance.getColumnName();
	
	//Setting for the minimum speed used for journey autostart.
	public static String VGDSettingJourneyAutostartMinimumSpeed = SdkSetting.VGDSettingJourneyAutostartMinimumSpeed.getColumnName();
	
	
	//Setting for the minimum speed used for journey autostop.
	public static String VGDSettingJourneyAutostopMinimumSpeed = SdkSetting.VGDSettingJourneyAutostopMinimumSpeed.getColumnName();
	
	//Setting for the minimum duration used for journey autostop.
	public static String VGDSettingJourneyAutostopMinimumDuration = SdkSetting.VGDSettingJourneyAutostopMinimumDuration.getColumnName();
	
	//Setting for the minimum percentage of accurate locations for journey validation.
	public static String VGDSettingJourneyValidationMinimumAccuracyPercentage = SdkSetting.VGDSettingJourneyValidationMinimumAccuracyPercentage.getColumnName();
	

	//Setting for the minimum horizontal accuracy of a location for journey validation.
	public static String VGDSettingJourneyValidationMinimumAccuracy = SdkSetting.VGDSettingJourneyValidationMinimumAccuracy.getColumnName();
	
	
	//Setting for the groups of horizontal accuracies used for journey validation.
	public static String VGDSettingJourneyValidationMinimumAccuracyGroup = SdkSetting.VGDSettingJourneyValidationMinimumAccuracyGroup.getColumnName();
	
	//Represent the minimum distance allowed for a journey to be valid. 
	public static String VGDSettingJourneyValidationMinimumDistance = SdkSetting.VGDSettingJourneyValidationMinimumDistance.getColumnName();
	
	//Represent the minimum duration allowed for a journey to be valid. 
	public static String VGDSettingJourneyValidationMinimumDuration = SdkSetting.VGDSettingJourneyValidationMinimumDuration.getColumnName();
	
	//Represent the minimum speed for a journey to be considered valid. 
	public static String VGDSettingJourneyValidationMinimumSpeed = SdkSetting.VGDSettingJourneyValidationMinimumSpeed.getColumnName();
	
	//Represent the minimum number of location records for a journey to be considered valid. 
	public static String VGDSettingJourneyValidationMinimumLocationCount = SdkSetting.VGDSettingJourneyValidationMinimumLocationCount.getColumnName();
	
	//Delay duration of a crash event.
	public static String VGDSettingsCrashEventDelayDuration = SdkSetting.VGDSettingsCrashEventDelayDuration.getColumnName();
	
	//Distance to cancel a crash event.
	public static String VGDSettingsCrashEventCancelDistance = SdkSetting.VGDSettingsCrashEventCancelDistance.getColumnName();
	
	//The level of debugging logs. 
	public static String VGDSettingsDebugLogLevel = SdkSetting.VGDSettingsDebugLogLevel.getColumnName();
	
	//A flag indicating if autostart is disabled on wifi.
	public static String VGDSettingsAutostartDisabledOnWifi = SdkSetting.VGDSettingsAutostartDisabledOnWifi.name();
	
	//A flag indicating if the recording battery monitor is enabled. 
	public static String VGDSettingsRecordingBatteryMonitorEnabled = SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled.name();
	
	//The threshold of the recording battery monitor.
	public static String VGDSettingsRecordingBatteryMonitorThreshold = SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold.name();
	
	//A flag indicating if maps are disabled when roaming.
	public static String VGDSettingsMapsDisabledOnRoaming = SdkSetting.VGDSettingsMapsDisabledOnRoaming.name();
	
	//A flag indicating if uploads are disabled when roaming.
	public static String VGDSettingsUploadDisabledOnRoaming = SdkSetting.VGDSettingsUploadDisabledOnRoaming.name();
	
	
	
	
	/**
	 * Sets a double value to the given key.
	 *
	 * @param value A double value.
	 * @param key A string representing the key to the setting.
	 */
	@Override
	public void setDoubleForKey(String key, double value) {
		SdkSettingUtil.setDoubleSetting(appContext, key, value);
	}


	
	/**
	 * Sets an integer value to the given key.
	 *
	 * @param value An integer value.
	 * @param key A string representing the key to set.
	 */
	@Override
	public void setIntegerForKey(String key, int value) {
		SdkSettingUtil.setIntegerSetting(appContext, key, value);
	}


	
	/**
	 * Sets a boolean value to the given key.
	 *
	 * @param value A boolean value.
	 * @param key A string representing the key to set.
	 */
	@Override
	public void setBooleanForKey(String key, boolean value) {
		SdkSettingUtil.setBooleanSetting(appContext, key, value);
	}
	
	

	/**
	 * Sets an string value to the given key.
	 *
	 * @param value An string value.
	 * @param key A string representing the key to set.
	 */
	@Override
	public void setStringForKey(String key, String value) {
		SdkSettingUtil.setStringSetting(appContext, key, value);
	}


	
	/**
	 * Returns a double value for the given key.
	 *
	 * @param key The key to look up.
	 * @return The associated value.
	 */
	@Override
	public double getDoubleForKey(String key) {
		return SdkSettingUtil.getDoubleSetting(appContext, key);
	}



	/**
	 * Returns an integer value for the given key.
	 *
	 * @param key The key to look up.
	 * @return The associated value.
	 */
	@Override
	public int getIntegerForKey(String key) {
		return SdkSettingUtil.getIntegerSetting(appContext, key);
	}



	/**
	 * Returns a boolean value for the given key.
	 *
	 * @param key The key to look up.
	 * @return The associated value.
	 */
	@Override
	public boolean getBooleanForKey(String key) {
		return SdkSettingUtil.getBooleanSetting(appContext, key);
	}
	
	
	
	/**
	 * Returns a string value for the given key.
	 *
	 * @param key The key to look up.
	 * @return The associated value.
	 */
	@Override
	public String getStringForKey(String key) {
		return SdkSettingUtil.getStringSetting(appContext, key);
	}
	
	

	
	/**
	 * Sets various configurations values provided by the client.
	 * 
	 * @param configurations Instances of VGDConfiguration.
	 */
	@Override
	public void setConfiguration(VGDConfiguration[] configurations) {
		// Each configuration writes its own values through set(); a null array throws a
		// NullPointerException.
		for(VGDConfiguration config : configurations) {
			config.set();
		}
	}



	/**
	 * The SDK defaults are applied before the new values; values already set are kept.
	 */
	@Override
	public void updateSettings(Context context, SettingsValues settings) {
		// apply the SDK default values prior to settings being updated
		VGSdkDefaultSettings.set(context, null);

		SdkSettingUtil.update(context, settings);

		// Refreshes the logger after the update so a changed log level takes effect.
		ExternalLogger.setLogLevel(SettingsUtils.getLogLevel(context));
		ExternalLogger.updateSettings(context);
	}

}

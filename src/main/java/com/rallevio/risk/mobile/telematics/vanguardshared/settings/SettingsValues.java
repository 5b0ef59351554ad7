/*
 * Holds one value of any type per SdkSetting key; get returns null for an absent key, and keySet
 * is the map's live key view.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import java.util.HashMap;
import java.util.Set;

public class SettingsValues {
	
	private final HashMap<SdkSetting, Object> mValues;
	
	public SettingsValues() {
		mValues = new HashMap<SdkSetting, Object>(0);
	}
	
	public Object get(SdkSetting key) {
		return mValues.get(key);
	}
	
	public Set<SdkSetting> keySet() {
		return mValues.keySet();
	}
	
	public void put(SdkSetting key, Object value) {
		mValues.put(key, value);
	}
}

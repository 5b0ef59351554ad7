/*
 * Presents the SDK settings store through Android's SharedPreferences and Editor interfaces, so
 * code written against preferences can read and write settings. The object is its own editor: edit
 * returns this, and the typed put methods other than putStringSet write through SdkSettingUtil at
 * once and then notify the registered listener, which leaves apply and commit nothing to flush.
 * Whole-set reads and contains go through the SdkSettingsCache singleton, while typed reads go
 * through SdkSettingUtil.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class SdkSettingsPreferences
  implements SharedPreferences, SharedPreferences.Editor
{
  private final Context context;
  /**
   * Held weakly so registering does not keep the listener reachable; only one is kept at a time.
   */
  private WeakReference<SharedPreferences.OnSharedPreferenceChangeListener> listener;
  
  public SdkSettingsPreferences(Context context)
  {
    this.context = context.getApplicationContext();
  }
  
  private static boolean isNullOrWhiteSpace(String str)
  {
    return (str == null) || (str.isEmpty()) || (str.trim().equalsIgnoreCase("")) || (str.length() == 0);
  }
  
  /**
   * Does nothing when no listener is registered or it has been garbage-collected; the callback
   * gets this object as the preferences.
   */
  private void notifyListener(String key)
  {
    if (listener != null)
    {
      SharedPreferences.OnSharedPreferenceChangeListener l = listener.get();
      if (l != null) {
        l.onSharedPreferenceChanged(this, key);
      }
    }
  }
  
  public void apply() {}
  
  public SharedPreferences.Editor clear()
  {
    return this;
  }
  
  public boolean commit()
  {
    return true;
  }

  /**
   * Queries the provider on each call, and also finds keys cached earlier by single reads or
   * writes, because getAllSettings returns the shared cache map.
   */
  public boolean contains(String key)
  {
	  boolean result = false;
	  Map<String, String> setting = SdkSettingsCache.getInstance(context).getAllSettings();
	  if (setting.containsKey(key)) {
		  result = true;
	  }
	  return result;
  }
  
  public SharedPreferences.Editor edit()
  {
    return this;
  }
  
  /**
   * Returns the cache's live map, so later cache writes show through it.
   */
  public Map<String, ?> getAll()
  {
    return SdkSettingsCache.getInstance(context).getAllSettings();
  }
  
  public boolean getBoolean(String key, boolean defValue)
  {
    return SdkSettingUtil.getBooleanSetting(context, key);
  }
  
  public float getFloat(String key, float defValue)
  {
	// The double is narrowed to float, so precision beyond float is lost.
	return new Float(SdkSettingUtil.getDoubleSetting(context, key));
  }
  
  public int getInt(String key, int defValue)
  {
    return SdkSettingUtil.getIntegerSetting(context, key);
  }
  
  public long getLong(String key, long defValue)
  {
    return SdkSettingUtil.getLongSetting(context, key);
  }
  
  public String getString(String key, String defValue)
  {
    String value = SdkSettingUtil.getStringSetting(context, key);
    // A stored "", "  " or the text "null" yields defValue; "0" is returned as is.
    if ((isNullOrWhiteSpace(value)) || (value.equals("null"))) {
      return defValue;
    }
    return value;
  }
  
  public Set<String> getStringSet(String key, Set<String> defValues)
  {
    return null;
  }
  
  public SharedPreferences.Editor putBoolean(String key, boolean value)
  {
    SdkSettingUtil.setBooleanSetting(context, key, value);
    notifyListener(key);
    return this;
  }
  
  public SharedPreferences.Editor putFloat(String key, float value)
  {
	// The float is widened to double for storage.
	SdkSettingUtil.setDoubleSetting(context, key, value);
    notifyListener(key);
    return this;  
  }
  
  public SharedPreferences.Editor putInt(String key, int value)
  {
    SdkSettingUtil.setIntegerSetting(context, key, Integer.valueOf(value));
    notifyListener(key);
    return this;
  }
  
  public SharedPreferences.Editor putLong(String key, long value)
  {
    SdkSettingUtil.setLongSetting(context, key, value);
    notifyListener(key);
    return this;
  }
  
  public SharedPreferences.Editor putString(String key, String value)
  {
    SdkSettingUtil.setStringSetting(context, key, value);
    notifyListener(key);
    return this;
  }
  
  public SharedPreferences.Editor putStringSet(String key, Set<String> values)
  {
    return this;
  }
  
  public SharedPreferences.Editor remove(String key)
  {
    return this;
  }
  
  public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    // Replaces any earlier listener.
    this.listener = new WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>(listener);
  }
  
  public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    // Clears the listener whichever one is passed.
    this.listener = null;
  }
}

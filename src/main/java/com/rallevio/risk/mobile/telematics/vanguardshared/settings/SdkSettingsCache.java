package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide settings cache backed by the app's settings content provider; entries are never
 * evicted, so a cached value wins over later provider changes made elsewhere.
 */
public class SdkSettingsCache {

	private static SdkSettingsCache _instance = null;
	private static final String COL_SETTING = "a";
	private static final String COL_SETTING_VALUE = "b";
	private static final String COL_USER = "c";

	/**
	 * Synchronized so concurrent first calls build one instance; the first caller's context is
	 * kept as its application context.
	 */
	public static synchronized SdkSettingsCache getInstance(Context context) {
		if (_instance == null) {
			_instance = new SdkSettingsCache(context);
		}
		return _instance;
	}

	private static boolean isNullOrWhiteSpace(String str) {
		return (str == null || str.isEmpty()
				|| str.trim().equalsIgnoreCase("") || str.length() == 0);
	}

	// Stores the settings and their values in a map.
	private final ConcurrentHashMap<String, String> cache;
	private final Context context;

	private SdkSettingsCache(Context context) {
		// Holding the application context avoids keeping an activity alive through the static
		// instance.
		this.context = context.getApplicationContext();
		this.cache = new ConcurrentHashMap<String, String>(0);
	}

	/**
	 * This method is called to fill the cache with all settings.
	 * 
	 * @return the cached settings
	 */
	public Map<String, String> getAllSettings() {
		final String AUTHORITY = context.getPackageName() + ".settingsprovider";
		final Uri settingsUri = Uri.parse("content://" + AUTHORITY
				+ "/settings/details");

		Cursor c = null;
		try {
			c = context.getContentResolver().query(settingsUri,
					new String[] { "a", "b" }, null, null, null);
			if (c != null) {
				// Every row overwrites the map entry for its setting name, so duplicate names
				// across users leave whichever row came last.
				while (c.moveToNext()) {
					// ConcurrentHashMap rejects null keys and values, so a row with a null name or
					// value throws here.
					cache.put(c.getString(c.getColumnIndex(COL_SETTING)),
							c.getString(c.getColumnIndex(COL_SETTING_VALUE)));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// The live cache map is returned, not a copy; callers see and can change later entries.
		return cache;
	}

	/**
	 * Get the value of a setting, falling back to its default value.
	 * 
	 * @param userId
	 *            user the setting belongs to, or null
	 * @param setting
	 *            name of the setting
	 * @return String value (returns the value of the setting)
	 */
	public String getStringSetting(Integer userId, String setting) {
		String result = "";

		// The cache key ignores userId, so only reads for no user are served from the cache.
		if (userId == null && cache.containsKey(setting)) {
			result = cache.get(setting);
		} else {
			final String AUTHORITY = context.getPackageName()
					+ ".settingsprovider";
			final Uri settingsUri = Uri.parse("content://" + AUTHORITY
					+ "/settings/details");
			Cursor mycursor = null;
			try {
				// With no user, the filter matches the setting for any user and only the first row
				// is read.
				if (userId == null) {
					mycursor = context.getContentResolver().query(
							settingsUri, new String[] { COL_SETTING_VALUE },
							COL_SETTING + "=?", new String[] { setting }, null);
				} else {
					mycursor = context.getContentResolver().query(
							settingsUri,
							new String[] { COL_SETTING_VALUE },
							COL_SETTING + "=? and " + COL_USER + "=?",
							new String[] { setting, userId.toString() }, null);
				}
				if ((mycursor != null) && (mycursor.moveToFirst())) {
					result = mycursor.getString(mycursor
							.getColumnIndex(COL_SETTING_VALUE));
				}
			} catch (final Exception e) {
				ExternalLogger.ex(context, "getStringSetting", e);
			} finally {
				if (mycursor != null) {
					mycursor.close();
				}
			}
			// The literal text "null" counts as missing, as values may have been stored by string
			// conversion of null.
			if (isNullOrWhiteSpace(result) || result.equals("null")) {
				SdkSetting sdkSetting = SdkSetting.fromString(setting);
				if (sdkSetting != null) {
					result = sdkSetting.getDefaultValue();
				}
			}
			// The resolved value for no user, default included, is cached so the provider is not
			// queried again; a null result here would throw.
			if (userId == null) {
				cache.put(setting, result);
			}
		}

		return result;
	}

	/**
	 * Update the value of a setting.
	 * 
	 * @param context
	 *            context used to reach the settings provider
	 * @param userId
	 *            user the setting belongs to, or null
	 * @param setting
	 *            name of the setting to be updated
	 * @param value
	 *            value of the setting
	 */
	public void setStringSetting(Context context, Integer userId,
			String setting, String value) {
		// The cache is updated before the provider write, so an update failure leaves the cache
		// ahead of storage.
		cache.put(setting, value);
		final String AUTHORITY = context.getApplicationContext()
				.getPackageName() + ".settingsprovider";
		final Uri settingsUri = Uri.parse("content://" + AUTHORITY
				+ "/settings/update");
		ContentValues values = new ContentValues();
		values.put(COL_SETTING_VALUE, value);
		values.put(COL_USER, userId);
		if (userId == null) {
			context.getContentResolver().update(settingsUri, values,
					COL_SETTING + "=?", new String[] { setting });
		} else {
			context.getContentResolver().update(settingsUri, values,
					COL_SETTING + "=? and " + COL_USER + "=?",
					new String[] { setting, userId.toString() });
		}
	}
}

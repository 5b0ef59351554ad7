/*
 * Gives typed, static access to settings that SdkSettingsCache stores as strings. Each overload
 * that takes an SdkSetting turns it into its column key with getColumnName, and each overload
 * without a userId passes null. Everything then funnels into a few private methods. Reads fetch
 * the string from the cache and parse it, falling back to 0, 0.0, false or null when the text is
 * blank. Writes format the value as text and hand it to the cache. update picks the typed setter
 * from the value's runtime type, and the bulk update overloads apply it to each entry of a
 * SettingsValues or ContentValues map.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import android.content.ContentValues;
import android.content.Context;

import java.security.InvalidParameterException;

public class SdkSettingUtil {

    /**
     * Like every SdkSetting overload without a userId, this passes a null userId and the key from
     * getColumnName, so it reads exactly what the String-key overload would read for that column
     * name.
     */
    public static boolean getBooleanSetting(Context context, SdkSetting setting) {

        return getBooleanSetting(context, null, setting.getColumnName());
    }


    public static double getDoubleSetting(Context context, SdkSetting setting) {

        return getDoubleSetting(context, null, setting.getColumnName());
    }


    public static Integer getIntegerSetting(Context context, SdkSetting setting) {

        return getIntegerSetting(context, null, setting.getColumnName());
    }


    public static long getLongSetting(Context context, SdkSetting setting) {

        return getLongSetting(context, null, setting.getColumnName());
    }


    public static String getStringSetting(Context context, SdkSetting setting) {

        return getStringSetting(context, null, setting.getColumnName());
    }


    /**
     * Compares the stored text with the default as plain strings, so "1.0" is not at the default
     * "1". A null stored value returns false, because equals is called on the non-null default.
     */
    public static boolean isAtDefaultValue(Context context, SdkSetting setting) {
        String defaultVal = setting.getDefaultValue();
        String settingsVal = getStringSetting(context,setting);

        return (defaultVal.equals(settingsVal));
    }

    
    /**
     * Returns true for null, for "", and for any string that trim() reduces to empty, such as
     * spaces, tabs or other characters at or below U+0020. The typed getters use it to choose
     * their fallback value.
     */
    private static boolean isNullOrWhiteSpace(String val) {

        if (val == null || val.isEmpty() || val.trim().equalsIgnoreCase("") || val.length() == 0) {
            return true;
        }

        return false;
    }


    /**
     * Compares exactly and case-sensitively. The stored value must be non-null, because equals is
     * called on it.
     */
    public static boolean match(Context context, SdkSetting setting, String target) {

        return (getStringSetting(context, setting).equals(target));
    }


    /**
     * Goes through update, so a value whose type has no branch there, or a null value, writes
     * nothing.
     */
    public static void set(Context context, SdkSetting key, Object value) {

        set(context, null, key.getColumnName(), value);
    }


    public static void setBooleanSetting(Context context, SdkSetting key, boolean value) {

        setBooleanSetting(context, null, key.getColumnName(), value);
    }


    public static void setDoubleSetting(Context context, SdkSetting key, double value) {

        setDoubleSetting(context, null, key.getColumnName(), value);
    }


    public static void setIntegerSetting(Context context, SdkSetting key, Integer value) {

        setIntegerSetting(context, null, key.getColumnName(), value);
    }


    public static void setLongSetting(Context context, SdkSetting key, long value) {

        setLongSetting(context, null, key.getColumnName(), value);
    }


    public static void setStringSetting(Context context, SdkSetting key, String value) {

        setStringSetting(context, null, key.getColumnName(), value);
    }


    private static void update(Context context, SdkSetting key, Object value) {

        update(context, null, key.getColumnName(), value);
    }


    /**
     * Writes an incoming value only where the stored text still equals the enum default, so values
     * changed earlier are kept. For example, with USE_MAPS stored as "1" (its default), an
     * incoming 0 is written as "0". If "0" is already stored, the incoming value is skipped. Each
     * stored value must be non-null, because equals is called on it.
     */
    public static void updateIfEqualsToDefault(Context context, SettingsValues settingValues) {

        for (SdkSetting key : settingValues.keySet()) {
            String settingVal = getStringSetting(context, key.getColumnName());
            String settingValDefault = key.getDefaultValue();

            if (settingVal.equals(settingValDefault))
                update(context, key, settingValues.get(key));
        }
    }


    /**
     * Stops at the first flagged constant in declaration order whose value is blank. For example,
     * a blank APP_NAME throws "Uninitialized required SDK Setting APP_NAME". Call it only after
     * the flavor has written its required values.
     */
    public static void validateMustOverrideSettings(Context context) {

        SdkSetting[] list = SdkSetting.values();

        for (SdkSetting property : list) {

            if (property.getMustOverride()) {
                String value = getStringSetting(context, property);

                if (isNullOrWhiteSpace(value)) {
                    throw new InvalidParameterException("Uninitialized required SDK Setting " + property.name());
                }
            }
        }
    }



    /**
     * String-key overloads use the key as given, without translation. It must be the getColumnName
     * form, for example "minjourneyduration" rather than the constant name.
     */
    public static boolean getBooleanSetting(Context context, String key) {

        return getBooleanSetting(context, null, key);
    }


    public static double getDoubleSetting(Context context, String key) {

        return getDoubleSetting(context, null, key);
    }


    public static Integer getIntegerSetting(Context context, String key) {

        return getIntegerSetting(context, null, key);
    }


    public static long getLongSetting(Context context, String key) {

        return getLongSetting(context, null, key);
    }


    public static String getStringSetting(Context context, String key) {

        return getStringSetting(context, null, key);
    }


    /**
     * Shares the private set, and so update, with the other set overloads. This overload only adds
     * the userId.
     */
    public static void set(Context context, Integer userId, SdkSetting key, Object value) {

        set(context, userId, key.getColumnName(), value);
    }


    public static void setBooleanSetting(Context context, String key, boolean value) {

        setBooleanSetting(context, null, key, value);
    }


    public static void setDoubleSetting(Context context, String key, double value) {

        setDoubleSetting(context, null, key, value);
    }


    public static void setIntegerSetting(Context context, String key, Integer value) {

        setIntegerSetting(context, null, key, value);
    }


    public static void setLongSetting(Context context, String key, long value) {

        setLongSetting(context, null, key, value);
    }


    public static void setStringSetting(Context context, String key, String value) {

        setStringSetting(context, null, key, value);
    }


    /**
     * Dispatches on the value's runtime type. An unsupported type or a null value writes nothing.
     */
    public static void update(Context context, String key, Object value) {

        update(context, null, key, value);
    }



    public static boolean getBooleanSetting(Context context, Integer userId, SdkSetting setting) {

        return getBooleanSetting(context, userId, setting.getColumnName());
    }



    public static double getDoubleSetting(Context context, Integer userId, SdkSetting setting) {

        return getDoubleSetting(context, userId, setting.getColumnName());
    }


    public static Integer getIntegerSetting(Context context,  Integer userId, SdkSetting setting) {


        return getIntegerSetting(context, userId, setting.getColumnName());
    }


    public static long getLongSetting(Context context, Integer userId, SdkSetting setting) {

        return getLongSetting(context, userId, setting.getColumnName());
    }


    public static String getStringSetting(Context context, Integer userId, SdkSetting setting) {

        return getStringSetting(context, userId, setting.getColumnName());
    }


    /**
     * Only an alias for update, so set and update behave the same for every value type.
     */
    private static void set(Context context, Integer userId, String key, Object value) {
        update(context, userId, key, value);
    }


    public static void setBooleanSetting(Context context, Integer userId, SdkSetting key, boolean value) {

        setBooleanSetting(context, userId, key.getColumnName(), value);
    }


    public static void setDoubleSetting(Context context, Integer userId, SdkSetting key, double value) {

        setDoubleSetting(context, userId, key.getColumnName(), value);
    }


    public static void setIntegerSetting(Context context, Integer userId, SdkSetting key, Integer value) {

        setIntegerSetting(context, userId, key.getColumnName(), value);
    }


    public static void setLongSetting(Context context, Integer userId, SdkSetting key, long value) {

        setLongSetting(context, userId, key.getColumnName(), value);
    }


    public static void setStringSetting(Context context, Integer userId, SdkSetting key, String value) {

        setStringSetting(context, userId, key.getColumnName(), value);
    }


    private static void update(Context context, Integer userId, SdkSetting key, Object value) {

        update(context, userId, key.getColumnName(), value);
    }


    // A setting is true only when stored as 1
    private static boolean getBooleanSetting(Context context, Integer userId, String key) {
        // Parses through getIntegerSetting, so "2" or "-1" gives false, blank or "null" gives
        // false, and text such as "true" throws NumberFormatException.
        Integer settingsVal = getIntegerSetting(context, userId, key);
        return settingsVal != null && settingsVal == 1;
    }


    /**
     * Blank text gives 0.0. Any other text goes to Double.parseDouble, so the stored text "null"
     * written for a null Integer throws NumberFormatException here.
     */
    private static double getDoubleSetting(Context context, Integer userId, String key) {
        String settingsVal = getStringSetting(context, userId, key);
        double ret = 0.0;

        if (!isNullOrWhiteSpace(settingsVal)) {
            ret = Double.parseDouble(settingsVal);
        }

        return ret;
    }


    /**
     * Returns null for blank text and for the literal "null" that setIntegerSetting writes for a
     * null value, so null survives a round trip. For example, "15" gives 15 and "" gives null,
     * while "0.7" throws NumberFormatException.
     */
    private static Integer getIntegerSetting(Context context, Integer userId, String key) {
        String settingsVal = getStringSetting(context, userId, key);
        Integer ret = null;

        if (!isNullOrWhiteSpace(settingsVal)) {
            if (!settingsVal.equals("null")) {
                ret = Integer.parseInt(settingsVal);
            }
        }

        return ret;
    }


    /**
     * Blank text gives 0L. Values written by setIntegerSetting parse here too, because their text
     * has no decimal point.
     */
    private static long getLongSetting(Context context, Integer userId, String key) {
        String settingsVal = getStringSetting(context, userId, key);
        long ret = 0L;

        if (!isNullOrWhiteSpace(settingsVal)) {
            ret = Long.parseLong(settingsVal);
        }

        return ret;
    }


    /**
     * Every read goes through this method, which asks SdkSettingsCache.getInstance(context) on
     * each call.
     */
    private static String getStringSetting(Context context, Integer userId, String key) {
        SdkSettingsCache cache = SdkSettingsCache.getInstance(context);

        return cache.getStringSetting(userId, key);
    }


    /**
     * Booleans are stored as the integer text "1" or "0", which is the form getBooleanSetting
     * expects.
     */
    private static void setBooleanSetting(Context context, Integer userId, String key, boolean value) {
        int val = (value) ? 1 : 0;

        setIntegerSetting(context, userId, key, val);
    }


    /**
     * Double.toString always writes a decimal point: 1.0 is stored as "1.0", which
     * getIntegerSetting and getBooleanSetting cannot parse.
     */
    private static void setDoubleSetting(Context context, Integer userId, String key, double value) {
        String realVal = Double.toString(value);

        setStringSetting(context, userId, key, realVal);
    }


    /**
     * A null Integer is written as the text "null", which getIntegerSetting maps back to null.
     */
    private static void setIntegerSetting(Context context, Integer userId, String key, Integer value) {
        if (value == null) {
            setStringSetting(context, userId, key, "null");
        }
        else {
            String realVal = Integer.toString(value);
            setStringSetting(context, userId, key, realVal);
        }
    }


    private static void setLongSetting(Context context, Integer userId, String key, long value) {
        String realVal = Long.toString(value);

        setStringSetting(context, userId, key, realVal);
    }


    /**
     * Every write ends here, and the context is passed to the cache along with the key and text.
     */
    private static void setStringSetting(Context context, Integer userId, String key, String value) {
        SdkSettingsCache cache = SdkSettingsCache.getInstance(context);
        cache.setStringSetting(context, userId, key, value);
    }


    /**
     * Checks String first. Byte and Short are widened and stored as integers, and Boolean is
     * stored as "1" or "0". Values of any other type, and null, reach no branch and are ignored.
     */
    private static void update(Context context, Integer userId, String key, Object value) {
        if (value instanceof String) {
            setStringSetting(context, userId, key, (String)value);
        }
        else if (value instanceof Byte) {
            setIntegerSetting(context, userId, key, Integer.valueOf(((Byte) value).byteValue()));
        }
        else if (value instanceof Short) {
            setIntegerSetting(context, userId, key, Integer.valueOf(((Short) value).shortValue()));
        }
        else if (value instanceof Integer) {
            setIntegerSetting(context, userId, key, (Integer) value);
        }
        else if (value instanceof Long) {
            setLongSetting(context, userId, key, (Long) value);
        }
        else if (value instanceof Float) {
            // The Float is widened to double before formatting, so Double.toString prints the
            // widened binary value: 0.1f is stored as "0.10000000149011612".
            setDoubleSetting(context, userId, key, (Float) value);
        }
        else if (value instanceof Double) {
            setDoubleSetting(context, userId, key, (Double) value);
        }
        else if (value instanceof Boolean) {
            setBooleanSetting(context, userId, key, (Boolean) value);
        }
    }


    /**
     * Keys are SdkSetting constants, so each one goes through getColumnName before update
     * dispatches on its value.
     */
    public static void update(Context context, SettingsValues settingValues) {

        for (SdkSetting key : settingValues.keySet()) {
            update(context, null, key, settingValues.get(key));
        }
    }


    public static void update(Context context, Integer userId, SettingsValues settingValues) {

        for (SdkSetting key : settingValues.keySet()) {
            update(context, userId, key, settingValues.get(key));
        }
    }


    /**
     * ContentValues keys are used unchanged as stored keys. ContentValues.get returns the boxed
     * value, so its runtime type chooses the setter.
     */
    public static void update(Context context, ContentValues settingValues) {

        for (String key : settingValues.keySet()) {
            update(context, null, key, settingValues.get(key));
        }
    }


    /**
     * Same as the map overload above, but every write is made for the given userId.
     */
    public static void update(Context context, Integer userId, ContentValues settingValues) {

        for (String key : settingValues.keySet()) {
            update(context, userId, key, settingValues.get(key));
        }
    }
}

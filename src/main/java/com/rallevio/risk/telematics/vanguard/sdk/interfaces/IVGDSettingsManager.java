/*
 * Typed reads and writes of single SDK settings, keyed by name. It also has two bulk paths:
 * setConfiguration applies an array of VGDConfiguration, and updateSettings applies a
 * SettingsValues set through a Context.
 */
package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDConfiguration;

/**
 * Reads and writes SDK settings by key.
 */
public interface IVGDSettingsManager {

    void setDoubleForKey(String key, double value);

    void setIntegerForKey(String key, int value);

    void setBooleanForKey(String key, boolean value);

    void setStringForKey(String key, String value);

    double getDoubleForKey(String key);

    int getIntegerForKey(String key);

    boolean getBooleanForKey(String key);

    String getStringForKey(String key);

    void setConfiguration(VGDConfiguration[] configurations);

    void updateSettings(Context context, SettingsValues settings);
}

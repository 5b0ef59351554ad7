/*
 * One typed setting backed by SdkSettingUtil. Each subclass fixes an SdkSetting in the
 * constructor. The typed getters read that setting through the stored context, and setValue writes
 * it and then calls set, which sends the settings_updated local broadcast so that listeners
 * reload.
 */
package com.rallevio.risk.telematics.vanguard.sdk.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDConfiguration;

public abstract class VGDConfiguration implements IVGDConfiguration {

    protected final Context context;
    private final SdkSetting setting;

    protected VGDConfiguration(Context context, SdkSetting setting) {
        // Keeps the application context rather than the one passed in, so a configuration object
        // never holds a short-lived Activity alive.
        this.context = context.getApplicationContext();
        this.setting = setting;
    }

    @Override
    public Boolean getBooleanValue() {
        return SdkSettingUtil.getBooleanSetting(context, getSetting());
    }

    @Override
    public Double getDoubleValue() {
        return SdkSettingUtil.getDoubleSetting(context, getSetting());
    }

    @Override
    public Integer getIntegerValue() {
        return SdkSettingUtil.getIntegerSetting(context, getSetting());
    }

    @Override
    public Long getLongValue() {
        return SdkSettingUtil.getLongSetting(context, getSetting());
    }

    @Override
    public String getStringValue() {
        return SdkSettingUtil.getStringSetting(context, getSetting());
    }

    @Override
    public void set() {
        // LocalBroadcastManager keeps the intent inside this app's process; listeners for this
        // action are expected to re-read the settings.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.talvaria.android.vanguard.settings_updated"));
    }

    /**
     * Chooses the writer by the runtime type of value. A null or unsupported type, such as Float,
     * writes nothing, but set still runs and the broadcast is still sent.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof Boolean) {
            SdkSettingUtil.setBooleanSetting(context, getSetting(), (boolean) value);
        }
        else if (value instanceof String) {
            SdkSettingUtil.setStringSetting(context, getSetting(), (String) value);
        }
        else if (value instanceof Integer){
            SdkSettingUtil.setIntegerSetting(context, getSetting(), (Integer) value);
        } else if (value instanceof Long) {
            SdkSettingUtil.setLongSetting(context, getSetting(), (Long) value);
        } else if (value instanceof Double) {
            SdkSettingUtil.setDoubleSetting(context, getSetting(), (Double) value);
        }
        set();
    }

    private SdkSetting getSetting() {
        return setting;
    }
}

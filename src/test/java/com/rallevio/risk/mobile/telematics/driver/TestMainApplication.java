package com.rallevio.risk.mobile.telematics.driver;

import android.provider.Settings;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingsCache;
import com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule;
import com.talvaria.android.vanguard.sqlite.DatabaseHelperVanguard;

import java.lang.reflect.Field;

public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Each test's Application is a new process: drop the static context, settings cache and
        // database that an earlier test's Application left behind.
        ReactNativeVanguardSdkModule.globalApplicationContext = null;
        try {
            for (Class<?> cls : new Class<?>[] {SdkSettingsCache.class, DatabaseHelperVanguard.class}) {
                for (Field field : cls.getDeclaredFields()) {
                    if (field.getType() != cls) continue;
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}

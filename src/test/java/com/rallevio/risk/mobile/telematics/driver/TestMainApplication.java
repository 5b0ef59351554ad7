package com.rallevio.risk.mobile.telematics.driver;

import android.provider.Settings;

public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}

package com.rallevio.risk.mobile.telematics.driver;

import android.os.SystemClock;
import android.provider.Settings;

public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Android's clock shows the time of day, which the program's own clock reads
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}

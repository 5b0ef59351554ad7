package com.rallevio.risk.mobile.telematics.driver;

import android.os.SystemClock;
import android.provider.Settings;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingsCache;
import com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule;
import com.talvaria.android.vanguard.autostart.bluetooth.BTManager;
import com.talvaria.android.vanguard.dataobjects.VGDAuthDataCache;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.sqlite.DatabaseHelperVanguard;
import com.talvaria.android.vanguard.upload.FileData;
import com.talvaria.android.vanguard.users.AccessTokenManager;
import com.talvaria.android.vanguard.users.OAuthMigrationManager;
import com.talvaria.android.vanguard.utils.NetworkChecker;

import java.lang.reflect.Field;

/**
 * Test Application, set up so that each test starts from the same state.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Each test's Application is a new process: drop the static context and the singletons
        // (settings cache, auth cache, database, managers, the recording service) an earlier test left behind.
        ReactNativeVanguardSdkModule.globalApplicationContext = null;
        try {
            for (Class<?> cls : new Class<?>[] {SdkSettingsCache.class, DatabaseHelperVanguard.class,
                    NetworkChecker.class, AccessTokenManager.class, OAuthMigrationManager.class, PermissionsManager.class,
                    ServiceRecordJourney.class, FileData.class, BTManager.class, VGDAuthDataCache.class}) {
                for (Field field : cls.getDeclaredFields()) {
                    // Only fields typed as their own class, i.e. the held singleton instance, are
                    // cleared. Other statics stay.
                    if (field.getType() != cls) continue;
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            // A field that cannot be cleared fails startup rather than letting a stale singleton
            // leak into the test.
            throw new IllegalStateException(e);
        }
        // Android's clock shows the time of day, which the program's own clock reads
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A fixed ANDROID_ID gives every test the same device id. It is set before super.onCreate,
        // so startup sees it.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}

/*
 * Tests what happens to a finished journey: a helper writes a journey and its GPS fixes through
 * the same utilities the recorder uses, then the bulk process is started and the test polls,
 * moving work on with Start.settle, until the backend or the device shows the result. Before each
 * test a driver is signed in against a fresh backend, which is stopped afterwards. Results are
 * read back from the journeys and badges content providers, from multiprocess shared preferences
 * and from the broadcasts Robolectric recorded.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.maps.android.PolyUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.MultiprocessPreferences;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.talvaria.android.vanguard.journeys.JourneyUtils;
import com.talvaria.android.vanguard.journeys.ServiceBulkProcess;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderBadges;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.users.ServiceSyncUser;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.NetworkChecker;
import com.talvaria.android.wunelliutilities.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What follows a recording's stop, from a signed-in driver's journeys as the recorder leaves them:
 * a journey row and its GPS pulses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class JourneyAfterStopTest {

    private BackendServer server;
    private Start start;
    private Application app;

    @Before
    public void signIn() throws Exception {
        // Only initialize and login run here; location services are left off, so the statistics
        // test starts them itself.
        server = BackendServer.start(0);
        start = new Start();
        start.run(Arrays.asList(
                "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\""), server.getUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The bulk process that a stop schedules reports a too short journey as invalid and uploads the
     * other; once on Wi-Fi it retrieves the scored journey, stores it, posts "journey ready", and
     * badges and the user are synced.
     */
    @Test
    public void stoppedJourneyIsValidatedUploadedScoredAndStored() throws Exception {
        // 30 fixes make a journey of 29 s, which must be reported as too short; 90 make 89 s.
        // Start times of 300 s and 150 s before now keep the two ids apart.
        long tooShort = record(30, VGDJourneyStartType.MANUAL, JourneyUtils.eUserRole.DRIVER_VERIFIED, 300000);
        long id = record(90, VGDJourneyStartType.MANUAL, JourneyUtils.eUserRole.DRIVER_VERIFIED, 150000);
        // Holds the last user-synced result; it stays 0 until that broadcast arrives, 0 also being
        // what is read when the extra is missing.
        AtomicInteger synced = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.set(intent.getIntExtra("result_type_key", 0));
            }
        }, new IntentFilter(ServiceSyncUser.USER_SYNCD_BROADCAST));

        ServiceBulkProcess.start(app, false);
        until(() -> !server.getStored("upload").isEmpty() && !server.getStored("journey/reportinvalid").isEmpty());
        List<JsonObject> invalid = server.getStored("journey/reportinvalid");
        // The short journey is reported, not uploaded, and its row is then gone from the provider,
        // while the one upload is the 90-fix journey.
        assertEquals(tooShort, invalid.get(0).get("phoneJourneyId").getAsLong());
        assertEquals(VGDJourneyErrorReason.DurationTooShort.getValue(), invalid.get(0).get("invalidJourneyReasonCode").getAsInt());
        assertEquals(1, server.getStored("upload").size());
        assertEquals(id, server.getStored("upload").get(0).get("phoneJourneyId").getAsLong());
        try (Cursor c = journey(tooShort)) {
            assertFalse(c.moveToFirst());
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Limited to the app's package; the wait that follows needs both notification 30578 and a
        // sync result.
        app.sendBroadcast(new Intent(NetworkChecker.NETWORK_CHANGED).setPackage(app.getPackageName()));
        until(() -> shadowOf(nm).getNotification(30578) != null && synced.get() != 0);
        try (Cursor c = journey(id)) {
            assertTrue(c.moveToFirst());
            // With 90 fixes one second apart from id, the last is at id + 89 × 1000 = id + 89000
            // (e) and h is 89; i is the summed distance, 89 steps of 0.00013° latitude at about
            // 14.46 m each, 1286.5 within 1.
            assertEquals(6, c.getInt(c.getColumnIndex("j")));
            assertEquals(id, c.getLong(c.getColumnIndex("b")));
            assertEquals(id + 89000, c.getLong(c.getColumnIndex("e")));
            assertEquals(89, c.getLong(c.getColumnIndex("h")));
            assertEquals(1286.5, c.getDouble(c.getColumnIndex("i")), 1);
            // t holds the route as an encoded polyline with one point per fix; the last, index 89,
            // lies at 51.5 + 89 × 0.00013 = 51.51157.
            List<LatLng> route = PolyUtil.decode(c.getString(c.getColumnIndex("t")));
            assertEquals(90, route.size());
            assertEquals(51.5 + 89 * 0.00013, route.get(89).latitude, 1e-5);
        }
        assertEquals(1, synced.get());
        // Any badge row shows badges were synced.
        try (Cursor c = app.getContentResolver().query(ProviderBadges.getBadgeGetAll(app), null, null, null, null)) {
            assertTrue(c.getCount() > 0);
        }
    }

    /**
     * With FETCH_AUTO_STATISTICS on, starting location services fetches and caches the driver's
     * statistics, and the launcher badge shows the journeys that wait for the driver's role.
     */
    @Test
    public void statisticsAndUnconfirmedJourneysBadge() throws Exception {
        SdkSettingUtil.setBooleanSetting(app, SdkSetting.FETCH_AUTO_STATISTICS, true);
        SdkSettingUtil.setBooleanSetting(app, SdkSetting.ENABLE_BADGE_NOTIFICATION_UNCONFIRMED_JOURNEYS, true);
        // the device's launcher takes badge counts
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.BadgeReceiver";
        // Robolectric's package manager now resolves BADGE_COUNT_UPDATE to this fake launcher
        // receiver, so a lookup for that intent finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        // Autostarted with role UNKNOWN, this is the one journey the badge should count; it is
        // uploaded before location services start, so the statistics can list it.
        long id = record(90, VGDJourneyStartType.AUTO, JourneyUtils.eUserRole.UNKNOWN, 150000);
        ServiceBulkProcess.start(app, false);
        until(() -> !server.getStored("upload").isEmpty());

        start.play(((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules(),
                "ReactNativeVanguardSdk startLocationServices");
        // badgeCount is -1 until a badge broadcast was sent, and the cached statistics payload
        // must mention this journey's id.
        until(() -> badgeCount() >= 0 && MultiprocessPreferences.getDefaultSharedPreferences(app)
                .getString("json_payload", "").contains(String.valueOf(id)));
        JsonObject stats = JsonParser.parseString(MultiprocessPreferences.getDefaultSharedPreferences(app)
                .getString("json_payload", null)).getAsJsonObject();
        assertEquals(id, stats.getAsJsonArray("journeys").get(0).getAsJsonObject().get("sourceJourneyId").getAsLong());
        assertEquals(4, stats.getAsJsonArray("userStats").size());
        // The last badge count sent is 1, for the one journey awaiting a role.
        assertEquals(1, badgeCount());
    }

    /** A journey of GPS fixes one second apart, ended ago ms before now, as ServiceRecordJourney writes it. */
    private long record(int fixes, VGDJourneyStartType startType, JourneyUtils.eUserRole role, long ago) {
        // The id is the journey's start time in ms, ago ms before now; fix i is stamped id +
        // 1000·i, so the last of n fixes comes (n − 1) s after the start.
        long id = Calendar.INSTANCE.currentTime() - ago;
        JourneyUtils.createNewJourney(app, id, startType, role);
        MetricsUtils metrics = new MetricsUtils(app, UserUtils.getActiveUserId(app));
        // Sum of Location.distanceTo between consecutive fixes, the first adding 0; it is written
        // as the journey's distance at the stop.
        double distance = 0;
        Location last = null;
        for (int i = 0; i < fixes; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5 + i * 0.00013);
            fix.setLongitude(-0.12);
            fix.setSpeed(15f);
            fix.setAccuracy(5f);
            fix.setTime(id + 1000L * i);
            metrics.recordSingleLocation(fix, id, fix.getTime());
            distance += last == null ? 0 : last.distanceTo(fix);
            last = fix;
        }
        // Called once after the last fix, before updateJourneyStop writes the stop type and
        // distance.
        metrics.insertRemainingMetrics(id);
        JourneyUtils.updateJourneyStop(app, id, VGDJourneyStopType.MANUAL, distance);
        return id;
    }

    private Cursor journey(long id) {
        // The id is appended as a path segment to the get-by-id URI; the caller closes the cursor.
        return app.getContentResolver().query(Uri.parse(ProviderJourneys.getJourneyGetById(app) + "/" + id), null, null, null, null);
    }

    private int badgeCount() {
        int count = -1;
        // The last BADGE_COUNT_UPDATE broadcast wins; -1 means none was sent or it had no count.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private void until(Callable<Boolean> done) throws Exception {
        // A wall-clock deadline of 60 s; between checks start.settle(null) lets pending work move
        // on. done is called once more after the loop, so a condition met right at the deadline
        // still passes.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            start.settle(null);
        }
        assertTrue("timed out", done.call());
    }
}

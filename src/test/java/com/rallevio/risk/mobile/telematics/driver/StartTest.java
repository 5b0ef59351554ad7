/*
 * Tests the app's startup and its React Native bridge by driving it through the Start harness
 * against a local BackendServer. Each test gets a fresh server from startBackend, which
 * stopBackend stops after the test, and passes the server's URL to Start so the app talks to it.
 * host() reaches the React instance manager that the app under test owns. promise() turns each
 * bridge answer into a string in a shared list, so a test can check the order of every call's
 * outcome with one list comparison.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JsonReadableMap;
import com.facebook.react.bridge.Promise;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkModule;
import com.talvaria.android.vanguard.alarm.AskLoginAlarmReceiver;
import com.talvaria.android.vanguard.battery.BatteryMonitorReceiver;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.settings.ServicePingSettingsReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric applies Start's ShadowWorkJobScheduler in place of the class it shadows, for every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class StartTest {

    /**
     * Assigned before each test and stopped after it, so no test sees another's stored data.
     */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // getUrl() on the returned server is the address every test hands to Start.
        server = BackendServer.start(0);
    }

    @After
    public void stopBackend() {
        // JUnit runs @After even when the test fails, so the server is stopped either way.
        server.stop();
    }

    /**
     * The Application bootstraps its settings (they pass the must-override check), creates the
     * notification channels, sets its alarms and registers its receivers; MainActivity shows its
     * verification dialog, which only lets the user close the app, and rebroadcasts a configuration
     * change.
     */
    @Test
    public void startsBehindVerificationDialog() throws Exception {
        Start start = new Start();
        // An empty command list only boots the app, with nothing scripted after launch.
        start.run(Collections.<String>emptyList(), server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Start records what it prints, and a shown dialog appears there under its title.
        assertTrue(start.printed.contains("dialog Verification Failed"));
        assertEquals(MainActivity.class.getCanonicalName(), SdkSettingUtil.getStringSetting(app, SdkSetting.MAIN_CLASS));
        // This flag is set only once the bootstrap has written the client settings.
        assertTrue(SdkSettingUtil.getBooleanSetting(app, SdkSetting.INITIALIZED_CLIENT_SETTINGS));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationUtil.CHANNEL_STATUS_ID));

        List<String> alarmTargets = new ArrayList<>();
        // Collects the receiver class that each scheduled alarm's PendingIntent targets, so both
        // alarms can be found in any order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarmTargets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(alarmTargets.contains(ServicePingSettingsReceiver.class.getName()));
        assertTrue(alarmTargets.contains(AskLoginAlarmReceiver.class.getName()));
        boolean batteryMonitor = false;
        // Any single registered BatteryMonitorReceiver is enough; the OR keeps the flag true once
        // one is seen.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            batteryMonitor |= wrapper.getBroadcastReceiver() instanceof BatteryMonitorReceiver;
        }
        assertTrue(batteryMonitor);

        // The activity that the React context is attached to is the MainActivity that run
        // launched.
        MainActivity main = (MainActivity) host().getCurrentReactContext().getCurrentActivity();
        // A copy of the live configuration, so orientation is the only field that differs, and the
        // same object can be compared with the broadcast extra.
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.onConfigurationChanged(landscape);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, because startup sends broadcasts of its own before
        // this one.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("onConfigurationChanged", last.getAction());
        assertEquals(landscape, last.getParcelableExtra("newConfig"));

        ((AlertDialog) main.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts its work, so the main looper must run it before isFinishing can be
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /**
     * JS may call initializeVGD before the activity has resumed: the calls wait for the resume and
     * then run in order; without credentials it resolves, with them it signs the user in, and
     * isLoggedIn follows that session until logout ends it.
     */
    @Test
    public void initializeVgdWaitsForResumeAndSessionLastsUntilLogout() throws Exception {
        Start start = new Start();
        // device prepares the app without launching it, so the activity below is created but not
        // yet resumed.
        start.device(server.getUrl());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // The SDK module is expected first in the native module list, and the cast fails if that
        // order changes.
        ReactNativeVanguardSdkModule module = (ReactNativeVanguardSdkModule) host().getNativeModules().get(0);
        List<String> answers = new ArrayList<>();
        // The object is left open so that each call below can close it, with or without
        // credentials.
        String params = "{\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"" + server.getUrl() + "\"";
        module.isLoggedIn(promise(answers));
        module.initializeVGD(new JsonReadableMap(new JSONObject(params + "}")), promise(answers));
        module.initializeVGD(new JsonReadableMap(new JSONObject(params
                + ", \"username\": \"driver1\", \"password\": \"drive123\"}")), promise(answers));
        // Only isLoggedIn has answered, with false; both initializeVGD calls are still waiting for
        // the resume.
        assertEquals(Arrays.asList("resolve false"), answers);

        main.start().resume();
        // settle lets the queued calls and their background work finish before anything is
        // checked.
        start.settle(null);
        module.isLoggedIn(promise(answers));
        module.logout(promise(answers));
        start.settle(null);
        module.isLoggedIn(promise(answers));
        // Traced in order: false before resume, null from the call without credentials, null from
        // the sign-in, true while signed in, null from logout, and false after it.
        assertEquals(Arrays.asList("resolve false", "resolve null", "resolve null", "resolve true", "resolve null",
                "resolve false"), answers);
    }

    private static ReactInstanceManager host() {
        // The application here is a ReactApplication, so the cast gives its host's instance
        // manager.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /**
     * A rejection is recorded with its code or throwable, so a failure shows up as a mismatch in
     * the asserted list rather than as a lost callback.
     */
    private static Promise promise(final List<String> answers) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                answers.add("resolve " + value);
            }

            @Override
            public void reject(String code, String message) {
                answers.add("reject " + code);
            }

            @Override
            public void reject(Throwable throwable) {
                answers.add("reject " + throwable);
            }
        };
    }
}

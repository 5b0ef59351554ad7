/*
 * Drives the app through Start, which launches it under Robolectric and plays JS calls, GPS fixes
 * and waits, to check journey recording from outside the app: the foreground notification's
 * actions, the widget button, auto starts and the JS snooze call. Each test starts a BackendServer
 * and stops it in finally, runs a setup script with start.run, then plays further lines with
 * start.play on the native modules of the same React instance. Results are read back from
 * start.printed, where Start records promise answers and device events in order, and from the
 * metrics provider and the notification manager.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.journeys.StartRecordingReceiver;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.vanguard.widgets.WidgetStartStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class RecordingTest {

    /**
     * startLocationServices reports a missing session to JS, then with one runs the foreground
     * service; a manual start, the fixes, the notification's stop and the widget's start reach JS
     * as events, the fixes are stored as the journey's metrics, and JS's snooze stops the journey.
     */
    @Test
    public void recordsManualJourneyAndTellsJs() throws Exception {
        BackendServer server = BackendServer.start(0);
        Start start = new Start();
        try {
            // The first startLocationServices comes before any login, so it produces the "No valid
            // user" event asserted below; the second, after the hosted login, is the one that
            // posts the service notification.
            start.run(Arrays.asList(
                    "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                    "ReactNativeVanguardSdk startLocationServices",
                    "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                    "ReactNativeVanguardSdk startLocationServices"), server.getUrl());
            Application app = RuntimeEnvironment.getApplication();
            List<NativeModule> js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules();
            assertTrue(start.printed.contains("event failedToStartWithError No valid user"));
            // With no journey recording, the service notification has no actions, and a null
            // actions array counts as zero.
            assertEquals(0, serviceNotification(app).actions == null ? 0 : serviceNotification(app).actions.length);

            // the notification's Record action
            app.sendBroadcast(new Intent(app, StartRecordingReceiver.class).setAction(StartRecordingReceiver.ACTION_START_RECORDING));
            // wait 0 advances no time but still runs Start's settle, so the broadcast and whatever
            // it starts have run before isRecording is asked.
            start.play(js, "wait 0");
            start.play(js, "ReactNativeVanguardSdk isRecording");
            // Three fixes one second apart, each 0.0005° further north (about 55 m), with speed 15
            // and accuracy 5; the metrics check expects one stored row for each.
            start.play(js, "gps 51.5 -0.1 15 5");
            start.play(js, "wait 1");
            start.play(js, "gps 51.5005 -0.1 15 5");
            start.play(js, "wait 1");
            start.play(js, "gps 51.501 -0.1 15 5");
            // Read while the journey runs, before the Stop action, so the query below targets this
            // journey.
            long journeyId = ServiceRecordJourney.getCurrentJourneyID();

            // the notification's Stop action
            serviceNotification(app).actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor pulses = app.getContentResolver().query(ProviderMetrics.getMetricsQueryAll(app), null,
                    "c = ? AND d = ?", new String[] {String.valueOf(journeyId), "pulse"}, "a")) {
                // The selection matches this journey's id and the string "pulse", so the last row
                // holds the third fix: 51.501, -0.1 and speed 15, formatted as the prefix shows.
                assertEquals(3, pulses.getCount());
                pulses.moveToLast();
                assertTrue(pulses.getString(pulses.getColumnIndex("e")).startsWith("51.5010000,-0.1000000,15.000"));
            }
            start.play(js, "wait 0");
            start.play(js, "ReactNativeVanguardSdk isRecording");

            // the widget's Start button
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            // Creates a WidgetStartStop instance with its layout and clicks its root view, as
            // pressing Start would.
            int widget = shadowOf(widgets).createWidget(WidgetStartStop.class, R.layout.widget_startstop);
            shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_startstop_layout).performClick();
            start.play(js, "wait 0");
            start.play(js, "ReactNativeVanguardSdk isRecording");
            // The JS snooze with 600 stops the journey the widget started, and isRecording is
            // asked both before and after it.
            start.play(js, "ReactNativeVanguardSdk stopRecordingJourneyAutoStartTimeout 600");
            start.play(js, "ReactNativeVanguardSdk isRecording");

            // Only start and stop events and isRecording answers are kept, in print order: two
            // manual cycles of didStart, true, didStop and false, all with type 1.
            assertEquals(Arrays.asList(
                    "event didStartWithType 1", "ReactNativeVanguardSdk.isRecording resolve true",
                    "event didStopWithType 1", "ReactNativeVanguardSdk.isRecording resolve false",
                    "event didStartWithType 1", "ReactNativeVanguardSdk.isRecording resolve true",
                    "event didStopWithType 1", "ReactNativeVanguardSdk.isRecording resolve false"),
                    start.printed.stream().filter(line -> line.startsWith("event did") || line.contains("isRecording resolve"))
                            .collect(java.util.stream.Collectors.toList()));
        } finally {
            server.stop();
        }
    }

    /**
     * An auto start without movement is cancelled when its monitoring ends, and JS hears an AUTO
     * stop; one stopped within its monitoring leaves the next manual journey running.
     */
    @Test
    public void autoStartsMonitoringEndsOnlyItsOwnJourney() throws Exception {
        BackendServer server = BackendServer.start(0);
        Start start = new Start();
        try {
            start.run(Arrays.asList(
                    "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                    "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                    "ReactNativeVanguardSdk startLocationServices"), server.getUrl());
            Application app = RuntimeEnvironment.getApplication();
            List<NativeModule> js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules();
            // A wait that outlasts movement monitoring, which is taken as milliseconds, cut to
            // whole seconds, plus 5; for example, 120000 gives "wait 125".
            String monitoring = "wait " + (SdkSettingUtil.getLongSetting(app, SdkSetting.MOVEMENT_MONITORING_PERIOD) / 1000 + 5);
            // Starts the journey service class that settings resolve, with the AUTO start type;
            // the same intent is sent twice.
            Intent autoStart = new Intent(app, SettingsUtils.getJourneyRecordServiceDependency(app))
                    .putExtra(ServiceRecordJourney.TAG_START_TYPE, VGDJourneyStartType.AUTO);
            app.startService(autoStart);
            start.play(js, "wait 0");
            // No fixes arrive, so when monitoring ends this auto journey is cancelled and prints
            // didStopWithType 2, the first expected entry.
            start.play(js, monitoring);

            app.startService(autoStart);
            start.play(js, "wait 0");
            // The second auto start is stopped by the snooze within its monitoring, which prints
            // didStopWithType 1. The manual start that follows must then survive a full monitoring
            // wait.
            start.play(js, "ReactNativeVanguardSdk stopRecordingJourneyAutoStartTimeout 600");
            app.sendBroadcast(new Intent(app, StartRecordingReceiver.class).setAction(StartRecordingReceiver.ACTION_START_RECORDING));
            start.play(js, "wait 0");
            start.play(js, monitoring);
            start.play(js, "ReactNativeVanguardSdk isRecording");

            // Neither auto start prints a didStart event; isRecording still resolving true after
            // the wait shows that the monitoring ended only its own journey.
            assertEquals(Arrays.asList("event didStopWithType 2", "event didStopWithType 1", "event didStartWithType 1",
                    "ReactNativeVanguardSdk.isRecording resolve true"),
                    start.printed.stream().filter(line -> line.startsWith("event did") || line.contains("isRecording resolve"))
                            .collect(java.util.stream.Collectors.toList()));
        } finally {
            server.stop();
        }
    }

    /**
     * Looks the notification up fresh on each call, by the VANGUARD_SERVICE_ID setting, so its
     * actions show the current recording state. It fails the test when no such notification is
     * posted.
     */
    private static Notification serviceNotification(Context context) {
        int id = SdkSettingUtil.getIntegerSetting(context, SdkSetting.VANGUARD_SERVICE_ID);
        for (StatusBarNotification n : ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        throw new AssertionError("no foreground notification");
    }
}

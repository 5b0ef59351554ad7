/*
 * Rebuilds the start/stop widget's views and pushes them to every widget instance. With
 * startButton true, the tap action starts the journey-record service named by SettingsUtils with a
 * manual start type, and the label reads start. Otherwise the tap sends the recording-stop action
 * through PendingIntentToLocalBroadcast, and the label reads stop.
 */
package com.talvaria.android.vanguard.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.PendingIntentToLocalBroadcast;

public class VanguardWidgetManager {

	public static void UpdateStartStopWidget(Context context, boolean startButton) {

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_startstop);
        PendingIntent intent;

        if (startButton) {

            // The service class comes from SettingsUtils, so the widget starts whichever recording
            // service that setting returns.
            Intent startIntent = new Intent(context, SettingsUtils.getJourneyRecordServiceDependency(context));
            startIntent.putExtra("start_type", VGDJourneyStartType.MANUAL);

            intent = PendingIntent.getService(context, 0, startIntent, 0);
            updateViews.setTextViewText(R.id.widget_startstop_tv, context.getResources().getString(R.string.widget_startstop_tv_start));

        } else {

            Intent stopIntent = new Intent(context, PendingIntentToLocalBroadcast.class);
            stopIntent.setAction("com.talvaria.android.vanguard.recording_notification_stop");

            intent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
            updateViews.setTextViewText(R.id.widget_startstop_tv, context.getResources().getString(R.string.widget_startstop_tv_stop));
        }

        // The click target is the whole widget layout, so a tap anywhere on the widget fires the
        // chosen start or stop intent.
        updateViews.setOnClickPendingIntent(R.id.widget_startstop_layout, intent);

        // A fresh provider instance is created only to reach pushWidgetUpdate, which uses nothing
        // but its arguments.
        WidgetStartStop myWidget = new WidgetStartStop();
        myWidget.pushWidgetUpdate(context.getApplicationContext(), updateViews);
		
	}
	
}

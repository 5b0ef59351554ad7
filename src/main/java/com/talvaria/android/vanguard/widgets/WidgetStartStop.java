/*
 * App-widget provider for the start/stop widget. On each update it asks ServiceRecordJourney
 * whether a recording is valid. For each widget id it sets the label and tap action either to
 * stop, a broadcast through PendingIntentToLocalBroadcast, or to start, the configured
 * journey-record service with a manual start type. pushWidgetUpdate lets other code, such as
 * VanguardWidgetManager, replace the views of every instance at once.
 */
package com.talvaria.android.vanguard.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.PendingIntentToLocalBroadcast;

public class WidgetStartStop extends AppWidgetProvider {

	/**
	 * Set in onEnabled and overwritten in each onUpdate iteration, so the views onUpdate builds
	 * depend only on the current isValidRecording result.
	 */
	private boolean validRecording = false;

    //First widget instance added
	@Override
	public void onEnabled(Context context) {
		
		//Check
		this.validRecording = ServiceRecordJourney.isValidRecording();
		
		//Enable
		super.onEnabled(context);
	}

    //Widgets updated
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		PendingIntent intent;
		RemoteViews updateViews;
		// Both intents are built once and reused for every widget id; each iteration sets the same
		// action or extra again, so all instances get the same tap action.
		Intent stopIntent = new Intent(context, PendingIntentToLocalBroadcast.class);
		Intent startIntent = new Intent(context, SettingsUtils.getJourneyRecordServiceDependency(context));

        //For each widget instance
		for (int i=0; i<N; i++) {
			
			int appWidgetId = appWidgetIds[i];
		
			// The condition below assigns isValidRecording() to the field and tests the result, so
			// the recording state is re-read for each widget id.
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_startstop);

            //If valid recording
			if (this.validRecording = ServiceRecordJourney.isValidRecording()) {

                //Set for STOP
				stopIntent.setAction("com.talvaria.android.vanguard.recording_notification_stop");
				intent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
				updateViews.setTextViewText(R.id.widget_startstop_tv,
						context.getResources().getString(R.string.widget_startstop_tv_stop));
			
			} else {

                //Set for START
				startIntent.putExtra("start_type", VGDJourneyStartType.MANUAL);
				intent = PendingIntent.getService(context, 0, startIntent, 0);
				updateViews.setTextViewText(R.id.widget_startstop_tv,
						context.getResources().getString(R.string.widget_startstop_tv_start));

			}
	        
			updateViews.setOnClickPendingIntent(R.id.widget_startstop_layout, intent);

            //Finally update
	        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	        
		}
		
	}

    //Simple push update to views
    public void pushWidgetUpdate(Context context, RemoteViews views) {

        ComponentName compName = new ComponentName(context, WidgetStartStop.class);
        // Updating by component name rather than by widget ids gives every placed instance of this
        // provider the same views.
        AppWidgetManager.getInstance(context).updateAppWidget(compName, views);

    }
	
}

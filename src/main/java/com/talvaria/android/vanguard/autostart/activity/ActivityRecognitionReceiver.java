/*
 * Passes each received broadcast as it is to ActivityRecognitionIntentService.enqueueWork, so the
 * work runs as a background job rather than inside onReceive.
 */
package com.talvaria.android.vanguard.autostart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActivityRecognitionReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// enqueue work to the intent service
		ActivityRecognitionIntentService.enqueueWork(context, intent);
	}
}

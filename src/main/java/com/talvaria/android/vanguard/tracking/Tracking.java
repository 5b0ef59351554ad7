/*
 * Lazily builds one Google Analytics Tracker per TrackerName and caches it in a static map, so
 * repeated calls with the same id return the same instance. getTracker is synchronized so two
 * concurrent first calls cannot both build a tracker for one id.
 */
package com.talvaria.android.vanguard.tracking;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.util.HashMap;

public class Tracking
{
	public enum TrackerName
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private static final HashMap<TrackerName, Tracker> trackers = new HashMap<>(0);

	public static synchronized Tracker getTracker(Context context, TrackerName trackerId)
	{
		if (!trackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			analytics.setDryRun(SystemUtils.isUsingDebugKey(context));
			Tracker tracker;
			// APP_TRACKER uses the app_tracker config, and every other id, GLOBAL_TRACKER and
			// ECOMMERCE_TRACKER alike, uses global_tracker.
			if (trackerId == TrackerName.APP_TRACKER)
			{
				tracker = analytics.newTracker(R.xml.app_tracker);
			}
			else
			{
				tracker = analytics.newTracker(R.xml.global_tracker);
			}
			trackers.put(trackerId, tracker);

		}
		return trackers.get(trackerId);
	}
}

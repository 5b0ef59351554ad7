/*
 * Stand-in for Google Analytics of Google Play services (the only play-services-analytics on Maven
 * Central, 8.4.0, fails at run time against the Play services basement the rest of the app needs):
 * a plain stand-in for an outside analytics service, whose trackers send no hits anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    /**
     * configResId is ignored, unlike Google Analytics.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

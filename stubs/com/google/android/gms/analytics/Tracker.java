/*
 * Stand-in for Google Analytics of Google Play services (see GoogleAnalytics): a tracker whose hits
 * go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}

/*
 * Static location helpers: whether the GPS provider is switched on, the Criteria for choosing a
 * provider, and the distance between two coordinates.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Fine accuracy with speed, bearing and altitude, the values a journey pulse records.
     */
    public static Criteria getLocationCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setBearingRequired(true);
        criteria.setAltitudeRequired(true);
        return criteria;
    }

    public static double getDistanceInMetresBetweenTwoPoints(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        // distanceBetween writes the distance in metres as a float into the first slot, widened to
        // double here; one slot is enough because bearings are written only when a longer array is
        // passed.
        return results[0];
    }
}

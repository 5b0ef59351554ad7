/*
 * Classifies a speed taken from a Bundle into an activity type and a display name, using fixed
 * speed bands.
 */
package com.talvaria.android.vanguard.activityrecognition.amap.utils;

import android.content.Context;
import android.os.Bundle;

import com.talvaria.android.vanguard.activityrecognition.VanguardActivityRecognitionResult;

public class ActivityRecognitionUtils {
    public static final String SPEED = "SPEED";

    public static VanguardActivityRecognitionResult recogniteActivity(Context context, Bundle bundle) {
        int type;
        String str;
        VanguardActivityRecognitionResult result = new VanguardActivityRecognitionResult();
        // When the SPEED key is missing, Bundle.getDouble returns 0.0, which falls through to
        // UNKNOWN.
        double gpsSpeed = bundle.getDouble(SPEED);
        // The bands are checked from the top down: above 5 is vehicle, (4,5] is bicycle, (2,4] is
        // running, (0.3,2] is on foot, and (0,0.3] is walking. For example, 3.0 fails the first
        // two tests and passes the third, giving RUNNING.
        if (gpsSpeed > 5) {
            type = VanguardActivityRecognitionResult.IN_VEHICLE;
            str = "IN_VEHICLE";
        } else if (gpsSpeed > 4 && gpsSpeed <= 5) {
            type = VanguardActivityRecognitionResult.ON_BICYCLE;
            str = "ON_BICYCLE";
        } else if (gpsSpeed > 2 && gpsSpeed <= 4) {
            type = VanguardActivityRecognitionResult.RUNNING;
            str = "RUNNING";
        } else if (gpsSpeed > 0.3f && gpsSpeed <= 2) {
            type = VanguardActivityRecognitionResult.ON_FOOT;
            str = "ON_FOOT";
        } else if (gpsSpeed > 0 && gpsSpeed <= 0.3f) {
            type = VanguardActivityRecognitionResult.WALKING;
            str = "WALKING";
        } else {
            // Zero, negative and NaN speeds fail every comparison above and land here. The name
            // includes the speed for logging.
            type = VanguardActivityRecognitionResult.UNKNOWN;
            str = "UNKNOWN , and GPS speed is " + gpsSpeed;
        }
        result.setType(type);
        result.setName(str);
        return result;
    }
}

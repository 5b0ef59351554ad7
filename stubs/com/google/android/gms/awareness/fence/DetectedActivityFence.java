/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness.fence;

import com.google.android.gms.location.DetectedActivity;

public class DetectedActivityFence {

    public static final int IN_VEHICLE = DetectedActivity.IN_VEHICLE;
    public static final int ON_FOOT = DetectedActivity.ON_FOOT;

    public static AwarenessFence starting(int... activityTypes) {
        return new AwarenessFence();
    }

    public static AwarenessFence stopping(int... activityTypes) {
        return new AwarenessFence();
    }

    public static AwarenessFence during(int... activityTypes) {
        return new AwarenessFence();
    }
}

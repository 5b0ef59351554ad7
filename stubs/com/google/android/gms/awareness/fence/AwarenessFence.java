/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness.fence;

public class AwarenessFence {

    AwarenessFence() {
    }

    public static AwarenessFence not(AwarenessFence fence) {
        return new AwarenessFence();
    }

    public static AwarenessFence and(AwarenessFence... fences) {
        return new AwarenessFence();
    }
}

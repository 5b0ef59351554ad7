/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness;

import android.content.Context;

public class Awareness {

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient();
    }
}

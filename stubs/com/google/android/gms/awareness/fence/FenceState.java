/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public abstract class FenceState {

    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    public abstract int getCurrentState();

    public abstract String getFenceKey();

    /** No fence sends intents here, so no intent carries a fence state. */
    public static FenceState extract(Intent intent) {
        return null;
    }
}

/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

public class FenceUpdateRequest {

    public static class Builder {

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            return this;
        }

        public Builder removeFence(String fenceKey) {
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest();
        }
    }
}

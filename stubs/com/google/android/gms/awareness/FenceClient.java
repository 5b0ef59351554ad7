/*
 * Stand-in for Google Play services Awareness (play-services-awareness is not served here), a
 * service of the device: no fence is ever registered or fires.
 */
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FenceClient {

    FenceClient() {
    }

    /** Answers with no fences. */
    public Task<FenceQueryResponse> queryFences(FenceQueryRequest request) {
        return Tasks.forResult(new FenceQueryResponse());
    }

    /** Succeeds without registering anything. */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        return Tasks.forResult(null);
    }
}

package com.talvaria.android.vanguard.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Base of the job services: each intent is handed to doServiceWork on the job's worker thread,
 * together with the ResultReceiver that the caller put in the intent under "service_receiver"
 * (null when there is none).
 */
public abstract class JobIntentServiceBase extends JobIntentService {

    /**
     * Queues the intent for the given service. The job id is the hash of the simple class name,
     * as AutoStartIntentService.JOB_ID is, so every call for one service uses the same id.
     */
    public static void enqueueWork(Context context, Intent work, Class<?> cls) {
        // The id is String.hashCode of the simple name, such as "AutoStartIntentService", so
        // repeated calls for one class reuse one id.
        enqueueWork(context, cls, cls.getSimpleName().hashCode(), work);
    }

    /**
     * @return true when the work was done, false when it failed
     */
    protected abstract boolean doServiceWork(ResultReceiver receiver, Intent intent);

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("service_receiver");
        // The returned success flag is not used here; results reach callers only through
        // sendServiceFeedback.
        doServiceWork(receiver, intent);
    }

    protected void sendServiceFeedback(ResultReceiver receiver, int resultCode, Bundle resultData) {
        // Without a receiver, the feedback is dropped.
        if (receiver != null)
            receiver.send(resultCode, resultData);
    }
}

/*
 * Counts answered and placed phone calls from call-state changes and stores the totals against a
 * journey. onCallStateChanged records ringing, counts the first off-hook after idle as incoming or
 * outgoing, and resets its flags on idle. The counters are never reset, so saveCalls writes
 * running totals since construction, on a background task.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talvaria.android.vanguard.sqlite.ContentProviderVanguard;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;

public class VanguardPhoneStateListener extends PhoneStateListener {

    private final Context appContext;
    private int callState;
    private int outgoingCalls;
    private int incomingCalls;
    private boolean wasRinging;
    private boolean offHookSeen;

    // Constructor
    public VanguardPhoneStateListener(final Context appContext) {
        offHookSeen = false;
        outgoingCalls = 0;
        incomingCalls = 0;
        this.appContext = appContext.getApplicationContext();
    }

    public int getCurrentCallState() {
        return(callState);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Returning to idle state - prepare for
                // another call
                callState = 0;
                wasRinging = false;
                offHookSeen = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // The offHookSeen guard means repeated off-hook events before idle are counted
                // once. For example, ringing, then off-hook, then idle leaves incomingCalls at 1
                // and callState back at 0.
                if (!offHookSeen) {
                    offHookSeen = true;
                    if (wasRinging) {
                        // We have answered a call
                        callState = 1;
                        incomingCalls++;
                    } else {
                        // We have made an outgoing call
                        callState = 2;
                        outgoingCalls++;
                    }
                    wasRinging = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Not really a call state but to distinguish from offhook (outgoing call), set it distinctly
                callState = 3;
                wasRinging = true;
                break;
            default:
                // Any state outside the three telephony constants sets callState to -1.
                callState = -1;
                break;
        }
    }

    public void saveCalls(final long journeyId) {
        // The counters are read when the background task runs, not at the moment this call is
        // made.
        new SaveCallsTask().execute(journeyId);
    }

    private class SaveCallsTask extends TaskRunner<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            ContentValues contentValues = new ContentValues();
            // Writes the journey id to "a", outgoing to "c", incoming to "b" and the active user
            // id to "d", as one row per call.
            contentValues.put("a", params[0]);
            contentValues.put("c", outgoingCalls);
            contentValues.put("b", incomingCalls);
            contentValues.put("d", UserUtils.getActiveUserId(appContext));
            appContext.getContentResolver().insert(ContentProviderVanguard.CONTENT_URI_PHONE_ACTIVITY, contentValues);
            return null;
        }
    }
}

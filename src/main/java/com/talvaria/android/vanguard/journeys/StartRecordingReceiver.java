/*
 * Starts manual journey recording when it receives its own start action.
 * sendStartRecordingBroadcast sends an explicit intent carrying that action to this receiver, and
 * onReceive passes it to ServiceRecordJourney with the MANUAL start type.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class StartRecordingReceiver extends BroadcastReceiver {

    public static final String ACTION_START_RECORDING = "com.talvaria.android.vanguard.journeys.StartRecordingReceiver.START_RECORDING";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or any other action is ignored.
            if (ACTION_START_RECORDING.equals(action)) {
                startRecording(context);
            }
        }
    }

    private void startRecording(Context context) {
        ExternalLogger.i(context, "StartRecordingReceiver", "Start recording");
        ServiceRecordJourney.start(context, VGDJourneyStartType.MANUAL);
    }

    public static void sendStartRecordingBroadcast(Context context) {
        // Naming the receiver class makes the broadcast explicit, so it is delivered to this
        // receiver only.
        Intent intent = new Intent(context, StartRecordingReceiver.class);
        intent.setAction(StartRecordingReceiver.ACTION_START_RECORDING);
        context.sendBroadcast(intent);
    }
}

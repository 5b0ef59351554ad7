package com.talvaria.android.wunelliutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of notification and widget PendingIntents: sends the intent it gets on as a local
 * broadcast, so receivers registered with BroadcastManager.registerLocal see it.
 */
public class PendingIntentToLocalBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy is sent, so the received intent is left as it was. Its component is cleared so
        // the copy is not addressed to this receiver.
        BroadcastManager.sendLocal(context, new Intent(intent).setComponent(null));
    }
}

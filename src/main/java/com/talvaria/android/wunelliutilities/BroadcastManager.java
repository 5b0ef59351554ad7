package com.talvaria.android.wunelliutilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Local broadcasts go through LocalBroadcastManager, global ones through the context.
 */
public class BroadcastManager {

    /**
     * An empty action list gives a filter with no actions at all.
     */
    private static IntentFilter filterOf(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    public static void sendLocal(Context context, Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process,
        // asynchronously on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerLocal(Context context, BroadcastReceiver receiver, String... actions) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filterOf(actions));
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public static void unregisterLocal(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Global actions come from other apps, so the receiver is exported.
     */
    public static void registerGlobal(Context context, BroadcastReceiver receiver, String... actions) {
        // Newer Android versions require an export flag for receivers registered at runtime;
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this one.
        ContextCompat.registerReceiver(context, receiver, filterOf(actions), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Like unregisterLocal, a receiver that is not registered is ignored.
     */
    public static void unregisterGlobal(Context context, BroadcastReceiver receiver) {
        try {
            // The platform throws IllegalArgumentException for an unknown receiver; catching it
            // makes repeated unregister calls harmless.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }
}

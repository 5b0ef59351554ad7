/*
 * Shows a toast from any thread by posting it to the main looper's queue; the posted task keeps
 * only the application context, not the caller's.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ThreadSafeToast {

    public static void toast(final Context context, final String msg, final int duration) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        });
    }
}

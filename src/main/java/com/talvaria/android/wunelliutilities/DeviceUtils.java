/*
 * Checks connectivity from the capabilities that ConnectivityManager reports for the active
 * network.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class DeviceUtils {

    /**
     * True when the active network goes over Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or missing capabilities gives false instead of an exception.
        NetworkCapabilities networkCapabilities = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}

/*
 * Keeps one callback per process, built with the application context so the singleton keeps no
 * activity alive, and registers it for the default network on first use. The system then calls
 * onAvailable and onLost, and both send the same broadcast, so receivers cannot tell a gained
 * network from a lost one.
 */
package com.talvaria.android.vanguard.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Watches the default network and broadcasts NETWORK_CHANGED (to this app only) whenever it
 * becomes available or is lost. getInstance registers the watch once per process.
 */
public class NetworkChecker extends ConnectivityManager.NetworkCallback {

    public static final String NETWORK_CHANGED = "com.talvaria.android.vanguard.NETWORK_CHANGED";

    private static NetworkChecker instance = null;
    private final Context context;

    private NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * synchronized makes the null check and the registration one step, so concurrent first calls
     * still register only once.
     */
    public static synchronized NetworkChecker getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkChecker(context.getApplicationContext());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(instance);
        }
        return instance;
    }

    @Override
    public void onAvailable(Network network) {
        sendNetworkChanged();
    }

    @Override
    public void onLost(Network network) {
        sendNetworkChanged();
    }

    private void sendNetworkChanged() {
        context.sendBroadcast(new Intent(NETWORK_CHANGED).setPackage(context.getPackageName()));
    }
}

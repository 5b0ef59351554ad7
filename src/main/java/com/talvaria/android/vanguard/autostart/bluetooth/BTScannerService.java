/*
 * Keeps the Bluetooth headset and A2DP profile proxies open while the service runs, so other code
 * can ask which devices are connected on either profile. start launches the service only when a
 * user session is active and an enabled adapter exists. onCreate requests both proxies, which
 * arrive later through the listener. getConnectedDevices reads whichever proxies have arrived, and
 * onDestroy closes them. The listener sits in a static field, so the static query sees the proxies
 * of the most recently created service instance.
 */
package com.talvaria.android.vanguard.autostart.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;
import java.util.List;

public class BTScannerService extends Service {

    /**
     * Shared between the running service and the static query; null until onCreate runs on a
     * device that has a Bluetooth adapter.
     */
    private static ProfileListener profileListener;

    /**
     * Returns the mac addresses of the currently connected Bluetooth devices that we are listening on
     * or an empty list if no devices are connected.
     *
     * @return a non null list of mac addresses
     */
    public static List<String> getConnectedDevices() {
        // Get connected profiles
        final List<String> list = new ArrayList<>(0);

        // Before onCreate, or when there is no adapter, the listener is null and the result is an
        // empty list.
        if (profileListener != null) {
            if (profileListener.a2dpProfile != null) {
                // The A2DP and headset lists are appended without deduplication, so a device
                // connected on both profiles appears twice.
                final List<BluetoothDevice> a2dpDevices = profileListener.a2dpProfile.getConnectedDevices();
                for (final BluetoothDevice device : a2dpDevices) {
                    list.add(device.getAddress());
                }
            }

            if (profileListener.headsetProfile != null) {
                final List<BluetoothDevice> hfpDevices = profileListener.headsetProfile.getConnectedDevices();
                for (final BluetoothDevice device : hfpDevices) {
                    list.add(device.getAddress());
                }
            }
        }

        return list;
    }

    /**
     * Returns the result of the start call, or null when there is no active session, no adapter,
     * or Bluetooth is off, so callers can tell whether a start was attempted.
     */
    public static ComponentName start(final Context context) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (UserUtils.hasActiveSession(context, -1) &&
                bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            final Intent intent = new Intent(context, BTScannerService.class);
            return VanguardService.start(context, intent);
        }

        return null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        ExternalLogger.d(this, getClass().getSimpleName(), "onCreate called");
        super.onCreate();

        // getProfileProxy only begins binding. Each proxy is delivered later through
        // onServiceConnected, so the listener fields stay null until then.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            profileListener = new ProfileListener();
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        }
    }

    @Override
    public void onDestroy() {
        ExternalLogger.d(this, getClass().getSimpleName(), "onDestroy called");
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Closes only the proxies that have been delivered and not since cleared by a disconnect.
        if (bluetoothAdapter != null && profileListener != null) {
            if (profileListener.headsetProfile != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, profileListener.headsetProfile);
            }

            if (profileListener.a2dpProfile != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, profileListener.a2dpProfile);
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        ExternalLogger.d(this, getClass().getSimpleName(), "onStartCommand called");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and requests fresh proxies.
        return START_STICKY;
    }

    private void logMessage(final String message) {
        ExternalLogger.v(this, "BTScannerService", message);
    }

    /**
     * Non-static inner class, so it can call the service's logMessage and stopSelf.
     */
    private class ProfileListener implements BluetoothProfile.ServiceListener {

        BluetoothProfile headsetProfile;
        BluetoothProfile a2dpProfile;

        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {

            if (profile == BluetoothProfile.A2DP) {
                logMessage("Bluetooth service connected a2dp");
                a2dpProfile = proxy;
            } else if (profile == BluetoothProfile.HEADSET) {
                logMessage("Bluetooth service connected headset");
                headsetProfile = proxy;
            }
        }

        @Override
        public void onServiceDisconnected(final int profile) {
            if (profile == BluetoothProfile.A2DP) {
                logMessage("Bluetooth service disconnected a2dp ");
                a2dpProfile = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                logMessage("Bluetooth service disconnected headset ");
                headsetProfile = null;
            }

            // Stops the service when either proxy is missing after any disconnect. For example, if
            // both proxies are present and A2DP disconnects, the null A2DP field alone is enough
            // to stop it.
            if (a2dpProfile == null || headsetProfile == null) {
                stopSelf();
            }
        }
    }
}

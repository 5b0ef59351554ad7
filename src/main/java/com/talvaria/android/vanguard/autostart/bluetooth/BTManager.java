package com.talvaria.android.vanguard.autostart.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide holder of Bluetooth addresses reported as connected, combined on read with the
 * addresses from live profile proxies.
 */
public class BTManager {

    private static BTManager instance;

    private final List<String> connectedDevices;

    private BTManager() {
        // Synchronized so add, remove and contains calls from different threads do not corrupt the
        // list.
        connectedDevices = Collections.synchronizedList(new ArrayList<String>(0));
    }

    public static BTManager getInstance() {
        if (instance == null) {
            instance = new BTManager();
        }
        return instance;
    }

    /**
     * Null addresses are ignored and an address already held is not added twice.
     */
    public void addConnectedDevice(final String address) {
        if (address != null && !connectedDevices.contains(address)) {
            connectedDevices.add(address);
        }
    }

    /**
     * Returns a list of mac addresses of connected bluetooth devices.
     * Retrieves data from the state of this manager and from {@link BTScannerService} in order to get a full list.
     *
     * @return a list of mac addresses
     */
    public List<String> getConnectedDevices() {
        // Copies the held addresses so callers can change the result without touching this
        // manager's state.
        final List<String> devices = new ArrayList<>(connectedDevices);
        // The result can repeat an address if it is both held here and reported by a profile
        // proxy.
        devices.addAll(BTScannerService.getConnectedDevices());

        return devices;
    }

    public void removeConnectedDevice(final String address) {
        if (address != null) {
            connectedDevices.remove(address);
        }
    }
}

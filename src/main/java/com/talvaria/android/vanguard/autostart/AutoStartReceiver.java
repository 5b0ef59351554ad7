/*
 * Listens for boot, airplane-mode, battery, connectivity, Bluetooth adapter, ACL and
 * network-change broadcasts, plus action-less alarm broadcasts. A repeat of the same action within
 * one second is dropped. The rest runs on a background thread that checks the recording setting
 * and permissions and tracks Bluetooth state and connected devices when Bluetooth auto-start is
 * on. That thread also enqueues AutoStartIntentService when journey auto-start is enabled, and
 * starts bulk processing after a network change on Wi-Fi.
 */
package com.talvaria.android.vanguard.autostart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.autostart.bluetooth.BTManager;
import com.talvaria.android.vanguard.autostart.bluetooth.BTScannerService;
import com.talvaria.android.vanguard.autostart.conditions.BatchSettings;
import com.talvaria.android.vanguard.journeys.ServiceBulkProcess;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.utils.NetworkChecker;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.DeviceUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Broadcast receiver to schedule / start auto-start background activity
 */
public class AutoStartReceiver extends BroadcastReceiver {

    /**
     * Action and time of the last accepted broadcast; they live only as long as this receiver
     * instance.
     */
    private String lastAction;
    private long lastReceiveTime;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(null == intent)
            return;

        // Any action outside this list is ignored; the snooze and out-of-hours alarms send no action.
        if(intent.getAction() != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
           !"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()) &&
           !Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) &&
           !Intent.ACTION_BATTERY_LOW.equals(intent.getAction()) &&
           !Intent.ACTION_BATTERY_OKAY.equals(intent.getAction()) &&
           !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) &&
           !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) &&
           !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) &&
           !BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) &&
           !BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) &&
                !NetworkChecker.NETWORK_CHANGED.equals(intent.getAction()))
            return;

        final String action = intent.getAction();
        // Null actions, as sent by the schedule alarm, are never treated as duplicates. Example: a
        // connectivity broadcast accepted at 5000 ms and another at 5800 ms is dropped since 5800
        // < 6000, while one at 6100 ms passes. The window counts from the last accepted broadcast,
        // not the last dropped one.
        if (null != action && action.equals(lastAction) && Calendar.INSTANCE.currentTime() < lastReceiveTime + 1000) {
            return; // Duplicate
        }

        lastAction = action;
        lastReceiveTime = Calendar.INSTANCE.currentTime();

        // Settings, permission and content checks run on a new thread so onReceive returns at
        // once; the intent and context are captured by the Runnable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A disabled recording setting stops here, yet the broadcast has still counted for
                // duplicate suppression above.
                if(!SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording))
                    return;

                AutoStartLogger.writeLogFor(context, this, "Autostart Receiver hit with " + action);

                VanguardService.updateNotification(context);

                if (!PermissionsManager.check(context)) {
                    ExternalLogger.e(context, "AutoStartReceiver", "Permissions error.");
                    return;
                }

                // Both handlers check the action themselves, so calling them for every broadcast
                // only acts on Bluetooth state and ACL events.
                if(new BatchSettings().fetchSettings(context).getUseBTAutostart()) {
                    handleBluetoothState(context, intent);
                    handleAclConnection(intent);
                }

                // The enqueued intent carries no action, and enqueueWork re-checks the user
                // session before queuing.
                if(SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingJourneyAutostartEnabled))
                    AutoStartIntentService.enqueueWork(context, new Intent());

                // Only a network-change broadcast triggers the Wi-Fi bulk start and logs each
                // extra key and value.
                if (NetworkChecker.NETWORK_CHANGED.equals(action)) {
                    startBulkIfWifi(context);
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            ExternalLogger.d(context, "AutoStartReceiver", "Connection changed key [" + key + "]: " + bundle.get(key));
                        }
                    }
                }
            }
        }).start();
    }

    private void handleBluetoothState(Context context, Intent intent) {
        if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing state extra yields -1 and is ignored, as are transitional states other
            // than on and off.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if(state > -1) {
                if(state == BluetoothAdapter.STATE_OFF) {
                    AutoStartLogger.writeLogFor(context, this, "Bluetooth adapter is turned off");
                    context.stopService(new Intent(context, BTScannerService.class));
                }
                else if(state == BluetoothAdapter.STATE_ON) {
                    AutoStartLogger.writeLogFor(context, this, "Bluetooth adapter is turned on");
                    VanguardService.start(context, new Intent(context, BTScannerService.class));
                }
            }
        }
    }

    /**
     * Connected and disconnected events keep BTManager's record of connected device addresses; an
     * event without a device extra changes nothing.
     */
    private void handleAclConnection(Intent intent) {
        if(intent != null) {

            String action = intent.getAction();

            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device != null) {
                    String addr = device.getAddress();
                    BTManager.getInstance().addConnectedDevice(addr);
                }
            } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device != null) {
                    String addr = device.getAddress();
                    BTManager.getInstance().removeConnectedDevice(addr);
                }
            }
        }
    }

    /**
     * Bulk processing starts only while Wi-Fi is connected; other network changes do nothing here.
     */
    private void startBulkIfWifi(Context context) {
        if(DeviceUtils.isWifiConnected(context))
            ServiceBulkProcess.start(context, true);
    }
}

/*
 * Treats Bluetooth as a toggle rather than a runtime grant: enable switches the default adapter on
 * directly, and isEnabled reads the adapter's state. The requirement counts as available only when
 * the base check passes and either the USE_BLUETOOTH_AUTOSTART setting is on or a specific SDK
 * class is found by reflection. On emulators, detected from the model string, isUiRequired returns
 * false and a missing adapter counts as enabled.
 */
package com.talvaria.android.vanguard.permissions.permissons.toggle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;
import com.talvaria.android.wunelliutilities.ReflectionLibrary;

public class BluetoothPermission extends PermissionBase {

    public BluetoothPermission(Context context) {
        super(context, PermissionDescription.BLUETOOTH, false, 100);
    }

    private boolean isVanguardLeInstalled() {
        final String vanguardLeClassname = "com.rallevio.risk.telematics.vanguard.sdk.VanguardLE";

        // The class name is looked up through reflection; finding it has the same effect as
        // turning the autostart setting on.
        return ReflectionLibrary.isInstalled(vanguardLeClassname);
    }

    private boolean isEmulator() {
        final String model = Build.MODEL;

        // These are plain substring matches on Build.MODEL; for example, a model of "Android SDK
        // built for x86" matches the third test.
        return model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK");
    }

    @Override
    public boolean enable(Activity activity) {
        @SuppressWarnings("deprecation") final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter; in that case enable does nothing but
        // still returns true.
        if (bluetoothAdapter != null)
            bluetoothAdapter.enable();

        return true;
    }

    @Override
    protected boolean isAvailable() {
        return super.isAvailable() && (SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_BLUETOOTH_AUTOSTART) || isVanguardLeInstalled());
    }

    @Override
    public boolean isEnabled() {
        @SuppressWarnings("deprecation") final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            return bluetoothAdapter.isEnabled();

        // With no adapter, the result is true only on an emulator; a real device without Bluetooth
        // returns false.
        return isEmulator();
    }

    @Override
    public boolean isUiRequired() {
        // The emulator check comes first, so an emulator needs no UI whatever the settings say.
        if (isEmulator()) return false;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // UI is needed only when an adapter exists and Bluetooth is wanted, using the same
        // setting-or-SDK test as isAvailable.
        return bluetoothAdapter != null && (SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_BLUETOOTH_AUTOSTART) || isVanguardLeInstalled());
    }
}

/*
 * Reads device state to choose an emergency number by country and to classify the current audio
 * output. Each is a static call that queries system services on demand.
 */
package com.talvaria.android.wunelliutilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;

public class TelephonyUtils {

    public static final int ACCESSORY_UNKNOWN = -1;
    public static final int ACCESSORY_CAR = 5;

    /**
     * Takes the country from the network, then the SIM, then the default locale, moving on
     * whenever one is null or blank. GB maps to 999, US to 911, and anything else, including an
     * empty locale country, to 112.
     */
    public static String GetEmergencyNumber(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();

        if (StringUtils.isNullOrWhiteSpace(countryCode))
            countryCode = tm.getSimCountryIso();

        if (StringUtils.isNullOrWhiteSpace(countryCode))
            countryCode = LocaleUtils.getLocale().getCountry();

        String emergencyNumber = "112";

        if (countryCode.toUpperCase().equals("GB")) {
            emergencyNumber = "999";
        } else if (countryCode.toUpperCase().equals("US")) {
            emergencyNumber = "911";
        }

        return emergencyNumber;

    }

    /**
     * Returns the first match in priority order: 4 for a connected Bluetooth headset profile or
     * Bluetooth SCO audio, 3 for a wired headset with a microphone, 2 for one without, 1 for
     * speakerphone, and 0 otherwise. A missing BLUETOOTH permission or a SecurityException skips
     * only the profile check.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public static int GetHeadsetState(Context context) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothGatt.STATE_CONNECTED) {
                        return 4;
                    }
                } catch (SecurityException se) {
                    // do nothing and fall through
                }
            }
        }

        // Bluetooth SCO audio also counts as a Bluetooth headset
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am != null) {
            if (am.isBluetoothScoOn())
                return 4;
        }

        // Registering a null receiver just returns the last sticky headset-plug broadcast without
        // subscribing to future ones. Its "state" extra is 1 when a headset is plugged in, and
        // "microphone" is 1 when that headset has a mic.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if ((intent != null)
                && (intent.getExtras() != null)) {

            int headsetState = intent.getExtras().getInt("state");
            int hasMic = intent.getExtras().getInt("microphone");

            if (headsetState == 1) {
                if (hasMic == 1) {
                    return 3;
                }
                return 2;
            }

        }

        if (am != null) {

            if (am.isSpeakerphoneOn()) {

                return 1;

            }

        }

        return 0;

    }


}

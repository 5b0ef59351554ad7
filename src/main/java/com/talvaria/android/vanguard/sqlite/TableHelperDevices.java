/*
 * Creates table d and fills it with a single device row at creation time. onCreate runs the create
 * statement, then insertDeviceRow stores an identifier from getDeviceIdentifier with the Build
 * manufacturer, model, release and build id. That row leaves phone name and token empty and sets
 * both integer flags to 0. onUpgrade adds the locale column for databases older than version 3.
 * getDeviceIdentifier tries the Android ID first, then a phone-state identifier, then a random
 * UUID, and marks the last two with a suffix.
 */
package com.talvaria.android.vanguard.sqlite;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperDevices {

    public static final String TABLE_DEVICES = "d";

    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_DEVICE_ID = "a";
    public static final String COL_DEVICE_MANUFACTURER = "b";
    public static final String COL_DEVICE_MODEL = "c";
    public static final String COL_DEVICE_FIRMWARE = "d";
    public static final String COL_DEVICE_BUILD = "e"; // build id
    public static final String COL_PHONE_NAME = "f";
    public static final String COL_GCM_TOKEN = "g";
    public static final String COL_UPDATED_TO_VULCAN = "h";
    public static final String COL_GCM_SENT_TO_VULCAN = "i";
    public static final String COL_LOCALE = "j";


    public static final String[] AVAILABLE_COLUMNS = new String[] { COL_ID, COL_DEVICE_ID, COL_DEVICE_MANUFACTURER,
            COL_DEVICE_MODEL, COL_DEVICE_FIRMWARE, COL_DEVICE_BUILD, COL_PHONE_NAME, COL_GCM_TOKEN, COL_UPDATED_TO_VULCAN,
            COL_GCM_SENT_TO_VULCAN, COL_LOCALE};

    public static void onCreate(Context context, SQLiteDatabase database) {
        // Phone name, token and locale may be null; the five device text columns and both integer
        // flags are required.
        database.execSQL("create table "
                + TABLE_DEVICES
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_DEVICE_ID
                + " text not null, "
                + COL_DEVICE_MANUFACTURER
                + " text not null, "
                + COL_DEVICE_MODEL
                + " text not null, "
                + COL_DEVICE_FIRMWARE
                + " text not null, "
                + COL_DEVICE_BUILD
                + " text not null, "
                + COL_PHONE_NAME
                + " text null, "
                + COL_GCM_TOKEN
                + " text null, "
                + COL_UPDATED_TO_VULCAN
                + " integer not null, "
                + COL_GCM_SENT_TO_VULCAN
                + " integer not null, "
                + COL_LOCALE
                + " text null);"
        );

        // The device row is inserted only here, so an upgraded database never gets a new row from
        // this class.
        insertDeviceRow(context, database);
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases created at version 3 or later already have j from onCreate. Older ones gain it
        // here, and their existing rows hold null.
        if (oldVersion < 3) {
            ExternalLogger.i(context, "TableHelperDevices.onUpgrade", "Updating table, adding LOCALE column");
            database.execSQL("alter table " + TABLE_DEVICES + " add column " + COL_LOCALE + " text null");
        }
    }

    private static void insertDeviceRow(Context context, SQLiteDatabase database) {
        String deviceId = getDeviceIdentifier(context);

        StringBuilder sb = new StringBuilder(0);
        // Phone name and token start as empty strings rather than null, and both flags start at 0.
        sb.append("INSERT INTO ")
                .append(TABLE_DEVICES)
                .append("(")
                .append(COL_DEVICE_ID)
                .append(",").append(COL_DEVICE_MANUFACTURER)
                .append(",").append(COL_DEVICE_MODEL)
                .append(",").append(COL_DEVICE_FIRMWARE)
                .append(",").append(COL_DEVICE_BUILD)
                .append(",").append(COL_PHONE_NAME)
                .append(",").append(COL_GCM_TOKEN)
                .append(",").append(COL_UPDATED_TO_VULCAN)
                .append(",").append(COL_GCM_SENT_TO_VULCAN)
                .append(") VALUES (?,?,?,?,?,'','',0,0)");

        // Device values are bound, so quotes in them cannot break the statement
        database.execSQL(sb.toString(), new Object[] { deviceId, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.ID });
    }

    private static String getDeviceIdentifier(Context context) {
        // The result can be null on some devices; that case falls back to the approach below.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Any non-null Android ID other than the one excluded value is hashed into a name-based
        // UUID, so the same ID always yields the same identifier.
        if (androidId != null && !androidId.equals("9774d56d682e549c")) {
            // Valid Android ID
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        } else {
            // Something went wrong, so let's use TelephonyManager to get a device id (IMEI/MEID)
            // and suffix it with -T to indicate we've generated this UUID using the TelephonyManager
            // approach instead of the Android ID approach.
            String deviceId = null;

            // If READ_PHONE_STATE is not granted, deviceId stays null and the random branch is
            // taken.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // From API 26 the IMEI is tried first, then the MEID when no IMEI comes back;
                // earlier versions use getDeviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                    if (deviceId == null) {
                        deviceId = telephonyManager.getMeid();
                    }
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            }

            if (deviceId != null) {
                // Hashed the same way as the Android ID, so a given IMEI always maps to the same
                // UUID followed by -T.
                return UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString() + "-T";
            } else {
                // This value differs on every call. It stays stable only because insertDeviceRow
                // stores it once when the table is created.
                return UUID.randomUUID().toString() + "-R"; // Generated using UUID randomiser
            }
        }
    }

}

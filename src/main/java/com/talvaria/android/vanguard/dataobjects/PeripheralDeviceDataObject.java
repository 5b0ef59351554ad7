/*
 * Persists peripheral device records through a content provider whose URIs come from
 * ProviderPeripheralDevice, and maps each row to an instance of the class below. The static
 * methods read all rows, and read or delete one row matched by MAC address in column a. On an
 * instance, persist writes the fields back: it updates the row with that address if one exists and
 * inserts a new row otherwise. Rows are rebuilt only by fromCursor, so the two date fields have
 * private setters: paired date c is set only at insert, and last-connected date i is stamped with
 * the current time on every persist.
 */
package com.talvaria.android.vanguard.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvaria.android.vanguard.sqlite.ProviderPeripheralDevice;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;

public class PeripheralDeviceDataObject {
    private static final String TAG = "PeripheralDeviceDataObject";

    /**
     * Does nothing when either argument is null. The provider's delete gets no selection args, so
     * the address is embedded in the where clause.
     */
    public static void deletePeripheralDevice(Context context, String macAddress) {
        if (context == null || macAddress == null) {
            return;
        }

        // Doubling each single quote keeps a quote inside the address from closing the SQL string
        // literal, e.g. AA'BB becomes a = 'AA''BB'.
        String where = "a"
                + " = '" + macAddress.replace("'", "''") + "'";

        context.getContentResolver().delete(
                ProviderPeripheralDevice.getPeripheralDeviceDelete(context)
                , where, null);
    }

    /**
     * Expects the cursor already positioned on a row and reads every column by name; the caller
     * owns and closes the cursor. Integer flags b and j count as true for any positive value,
     * while m counts only when it equals 1.
     */
    private static PeripheralDeviceDataObject fromCursor(Cursor cursor) {
        PeripheralDeviceDataObject pdda = new PeripheralDeviceDataObject();
        pdda.setMacAddress(cursor.getString(cursor.getColumnIndex("a")));
        pdda.setConnectedState(cursor.getInt(cursor.getColumnIndex("b")) > 0 ? true : false);
        pdda.setOriginalPairedDate(cursor.getLong(cursor.getColumnIndex("c")));
        pdda.setDeviceVendor(cursor.getString(cursor.getColumnIndex("d")));
        pdda.setDeviceModel(cursor.getString(cursor.getColumnIndex("e")));
        pdda.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("f")));
        pdda.setInsertionCount(cursor.getLong(cursor.getColumnIndex("g")));
        pdda.setPluggedInTime(cursor.getLong(cursor.getColumnIndex("h")));
        pdda.setLastConnectedDate(cursor.getLong(cursor.getColumnIndex("i")));
        pdda.setAutoConnectOnDiscovery(cursor.getLong(cursor.getColumnIndex("j")) > 0 ? true : false);
        pdda.setIgnitionOnTime(cursor.getLong(cursor.getColumnIndex("k")));
        pdda.setType(cursor.getInt(cursor.getColumnIndex("l")));
        pdda.setInBootMode(cursor.getInt(cursor.getColumnIndex("m")) == 1 ? true : false);
        return pdda;
    }

    /**
     * Returns null only for a null context; a null cursor or no rows gives an empty list. Rows
     * come sorted by column i, the last-connected date, newest first.
     */
    public static ArrayList<PeripheralDeviceDataObject> getAllPeripheralDevices(Context context) {

        if (context == null) {
            return null;
        }

        ArrayList<PeripheralDeviceDataObject> listPdda = new ArrayList<>(0);

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver()
                    .query(ProviderPeripheralDevice.getPeripheralDeviceQuery(context)
                            , null, null, null, "i" + " DESC");

            if (cursor != null) {
                // When moveToFirst returns false there are no rows and the loop is skipped.
                // Otherwise each row is mapped before advancing, until the cursor passes the last
                // one.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        listPdda.add(PeripheralDeviceDataObject.fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "getAllPeripheralDevices", e);
            // Logged and then rethrown, so unlike in the single-device lookup, failures reach the
            // caller; the finally block still closes the cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listPdda;
    }

    /**
     * Returns the first row whose column a matches the address. Returns null when an argument is
     * null, the provider returns no cursor, no row matches, or the query throws.
     */
    public static PeripheralDeviceDataObject getPeripheralDeviceByMacAddress(Context context
            , String macAddress) {

        if (context == null || macAddress == null) {
            return null;
        }

        String where = "a"
                + " = '" + macAddress.replace("'", "''") + "'";

        ExternalLogger.d(context, TAG, "getPeripheralDeviceByMacAddress where = " + where);

        Cursor deviceCursor = null;

        try {
            deviceCursor = context.getContentResolver()
                    .query(ProviderPeripheralDevice.getPeripheralDeviceQuery(context)
                            , null, where, null, null);

            if (deviceCursor == null) {
                ExternalLogger.d(context, TAG, "getPeripheralDeviceByMacAddress deviceCursor is null");
                return null;
            }

            if (!deviceCursor.moveToFirst()) {
                ExternalLogger.d(context, TAG, "getPeripheralDeviceByMacAddress deviceCursor is deviceCursor.moveToFirst() failed");
                return null;
            }

            // The row is copied into a new object before the finally block closes the cursor, so
            // the result does not depend on the cursor.
            return PeripheralDeviceDataObject.fromCursor(deviceCursor);
        } catch (Exception e) {
            // The exception is logged and swallowed here, and control falls through to the null
            // return below.
            ExternalLogger.ex(context, "Exception while getting peripheral device from DB", e);

        } finally {
            if (deviceCursor != null) {
                deviceCursor.close();
            }
        }

        return null;
    }

    /**
     * Defaults stand until a setter or fromCursor runs; type starts at -1 and the two dates at 0.
     */
    private String macAddress;
    private boolean connectedState = false;
    private long originalPairedDate = 0;
    private long lastConnectedDate = 0;
    private String deviceVendor;
    private String deviceModel;
    private String firmwareVersion;
    private long insertionCount = 0;
    private long pluggedInTime = 0;
    private long ignitionOnTime = 0;
    private boolean autoConnectOnDiscovery = false;
    private boolean inBootMode = false;
    private int type = -1;

    /**
     * Private because only fromCursor sets it; persist writes column c itself, at insert time
     * only.
     */
    private void setOriginalPairedDate(long originalPairedDate) {
        this.originalPairedDate = originalPairedDate;
    }

    /**
     * Private because persist stamps column i with the current time rather than this field, so
     * this value matches the database only after a reload.
     */
    private void setLastConnectedDate(long lastConnectedDate) {
        this.lastConnectedDate = lastConnectedDate;
    }

    public boolean getAutoConnectOnDiscovery() {
        return autoConnectOnDiscovery;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getIgnitionOnTime() {
        return ignitionOnTime;
    }

    public long getInsertionCount() {
        return insertionCount;
    }

    public long getLastConnectedDate() {
        return lastConnectedDate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getOriginalPairedDate() {
        return originalPairedDate;
    }

    public long getPluggedInTime() {
        return pluggedInTime;
    }

    public int getType() {
        return type;
    }

    public boolean isConnectedState() {
        return connectedState;
    }

    public boolean isInBootMode() {
        return inBootMode;
    }

    /**
     * Synchronized on the instance, so two threads persisting the same object run one at a time;
     * separate objects for the same address are not serialized against each other. Returns false
     * without touching the database when the context, macAddress, deviceVendor or firmwareVersion
     * is null.
     */
    public synchronized boolean persist(Context context) {

        if (context == null) {
            ExternalLogger.d(context, TAG, "persist not possible as " + "context is null");
            return false;
        }

        ExternalLogger.d(context, TAG, "persist AutoConnectOnDiscovery " + autoConnectOnDiscovery);

        // deviceModel may stay null; only these three fields are required.
        if (macAddress == null || deviceVendor == null || firmwareVersion == null) {
            // this is required for insertion. Can't proceed without it.
            String msg = "";
            // Names each missing field, e.g. with only the vendor null the log reads "persist not
            // possible as deviceVendor  is null".
            if (macAddress == null) {
                msg += "macAddress ";
            }
            if (deviceVendor == null) {
                msg += "deviceVendor ";
            }
            if (firmwareVersion == null) {
                msg += "firmwareVersion ";
            }
            ExternalLogger.d(context, TAG, "persist not possible as " + msg + " is null");
            return false;
        }

        // Only the id and address columns are needed, since this query just decides between update
        // and insert.
        final String[] projection = new String[]{"_id"
                , "a"};

        final String where = "a"
                + " = '" + macAddress.replace("'", "''") + "'";
        Cursor peripheralDeviceCursor = null;

        boolean update = false;
        try {
            peripheralDeviceCursor = context.getContentResolver()
                    .query(ProviderPeripheralDevice.getPeripheralDeviceQuery(context)
                            , projection
                            , where
                            , null, null);
            // A null cursor counts as no match, so the code goes on to insert.
            if (peripheralDeviceCursor != null) {
                if (peripheralDeviceCursor.getCount() > 0) {
                    update = true;
                }
            }

        } catch (Exception e) {
            ExternalLogger.ex(context, "persist", e);
            // Rethrown after logging; nothing is written when the existence check fails.
            throw e;
        } finally {
            if (peripheralDeviceCursor != null) {
                peripheralDeviceCursor.close();
            }
        }

        // Every column is filled from the fields except two. Column c is left out so an update
        // keeps the original paired date, and column i gets the current time instead of
        // lastConnectedDate.
        ContentValues values = new ContentValues();
        values.put("a", macAddress);
        values.put("b", connectedState);

        values.put("d", deviceVendor);
        values.put("e", deviceModel);
        values.put("f", firmwareVersion);
        values.put("g", insertionCount);

        values.put("h", pluggedInTime);
        values.put("i", Calendar.INSTANCE.currentTime());
        values.put("j", autoConnectOnDiscovery);
        values.put("k", ignitionOnTime);
        values.put("l", type);
        values.put("m", inBootMode);

        if (update) {

            // Uses the same address where clause as the existence check; more than one matching
            // row gives a count other than 1 and logs a warning.
            int updated = context.getContentResolver().update(
                    ProviderPeripheralDevice.getPeripheralDeviceUpdate(context)
                    , values
                    , where, null);

            if (updated == 1) {
                ExternalLogger.d(context, TAG
                        , "persist updated PeripheralDeviceDataObject: " + this.toString());
            } else {
                ExternalLogger.w(context, TAG
                        , "persist failed to update PeripheralDeviceDataObject: " + this.toString() + " \nupdated rows:" + updated);
            }
        } else {
            // originalPaired Date is written once and only once.
            values.put("c", Calendar.INSTANCE.currentTime());

            // The provider returns the new row's Uri, or null when no row was inserted.
            Uri u = context.getContentResolver()
                    .insert(ProviderPeripheralDevice.getPeripheralDeviceInsert(context)
                            , values);
            if (u != null) {
                ExternalLogger.d(context, TAG
                        , "persist created PeripheralDeviceDataObject: " + this.toString());

                return true;
            } else {
                ExternalLogger.w(context, TAG
                        , "persist failed to create PeripheralDeviceDataObject: " + this.toString());
            }

        }
        return false;
    }

    public void setAutoConnectOnDiscovery(boolean autoConnectOnDiscovery) {
        this.autoConnectOnDiscovery = autoConnectOnDiscovery;
    }

    public void setConnectedState(boolean connectedState) {
        this.connectedState = connectedState;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setIgnitionOnTime(long ignitionOnTime) {
        this.ignitionOnTime = ignitionOnTime;
    }

    public void setInBootMode(boolean inBootMode) {
        this.inBootMode = inBootMode;
    }

    public void setInsertionCount(long insertionCount) {
        this.insertionCount = insertionCount;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setPluggedInTime(long pluggedInTime) {
        this.pluggedInTime = pluggedInTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Multi-line dump of every field, used in persist's log messages; it ends with a newline.
     */
    @Override
    public String toString() {
        String str = "";

        str += "macAddress:" + this.macAddress;
        str += "\nconnectedState:" + this.connectedState;
        str += "\noriginalPairedDate:" + this.originalPairedDate;
        str += "\nlastConnectedDate:" + this.lastConnectedDate;

        str += "\ndeviceVendor:" + this.deviceVendor;
        str += "\ndeviceModel:" + this.deviceModel;
        str += "\nfirmwareVersion:" + this.firmwareVersion;
        str += "\ninsertionCount:" + this.insertionCount;

        str += "\npluggedInTime:" + this.pluggedInTime;
        str += "\nignitionOnTime:" + this.ignitionOnTime;
        str += "\nautoConnectOnDiscovery:" + this.autoConnectOnDiscovery;
        str += "\ntype:" + this.type;
        str += "\ninBootMode:" + this.inBootMode;

        str += '\n';
        return str;
    }

}

package com.talvaria.android.vanguard.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallevio.risk.telematics.vanguard.sdk.model.VGDVehicle;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Manages the Vehicle table in the database.
 * <p>
 * <p>Column Definitions:</p>
 * <ul>
 * <li><b>{@link #COL_REMOTE_VEHICLE_ID} "a"</b> the external vehicle id</li>
 * <li><b>{@link #COL_MAKE} "b"</b> the vehicle make</li>
 * <li><b>{@link #COL_VIN} "c"</b> the vehicle vin</li>
 * <li><b>{@link #COL_YEAR} "d"</b> the vehicle year</li>
 * <li><b>{@link #COL_NICKNAME} "e"</b> the vehicle's nickname</li>
 * <li><b>{@link #COL_LICENSE_PLATE} "f"</b> the vehicle plate</li>
 * <li><b>{@link #COL_MODEL} "g"</b> the vehicle model</li>
 * <li><b>{@link #COL_COLOR} "h"</b> the vehicle color</li>
 * <li><b>{@link #COL_VEHICLE_UUID} "i"</b> the vehicle uuid</li>
 * <li><b>{@link #COL_VEHICLE_REF_ID} "j"</b> the vehicle reference id</li>
 * <li><b>{@link #COL_USER_ID} "k"</b> the db id of the user the vehicle is linked to</li>
 * </ul>
 * </p>
 */
public class TableHelperVehicle {

    /**
     * Private, so the only access to this table is through the methods of this class.
     */
    private static final String TABLE_VEHICLE = "ve";

    /**
     * the VGD vehicle id
     */
    private static final String COL_REMOTE_VEHICLE_ID = "a";
    private static final String COL_MAKE = "b";
    private static final String COL_VIN = "c";
    private static final String COL_YEAR = "d";
    private static final String COL_NICKNAME = "e";
    private static final String COL_LICENSE_PLATE = "f";
    private static final String COL_MODEL = "g";
    private static final String COL_COLOR = "h";
    private static final String COL_VEHICLE_UUID = "i";
    private static final String COL_VEHICLE_REF_ID = "j";
    /**
     * the db id of the user the vehicle is associated with
     * if the value is -1, then no user
     */
    private static final String COL_USER_ID = "k";

    public static final String[] AVAILABLE_COLUMNS = {
            COL_REMOTE_VEHICLE_ID,
            COL_MAKE,
            COL_VIN,
            COL_YEAR,
            COL_NICKNAME,
            COL_LICENSE_PLATE,
            COL_MODEL,
            COL_COLOR,
            COL_VEHICLE_UUID,
            COL_VEHICLE_REF_ID,
            COL_USER_ID
    };

    /*
        WARNING: when changing this method, then make
        corresponding changes to onUpgrade method
        without fail!
     */
    public static void onCreate(SQLiteDatabase db) {
        // The remote vehicle id is the integer primary key, so it doubles as the SQLite rowid.
        // Inserting the same remote id twice fails.
        db.execSQL("create table " + TABLE_VEHICLE + "("
                + COL_REMOTE_VEHICLE_ID + " integer primary key, "
                + COL_MAKE + " text, "
                + COL_VIN + " text, "
                + COL_YEAR + " text, "
                + COL_NICKNAME + " text, "
                + COL_LICENSE_PLATE + " text, "
                + COL_MODEL + " text, "
                + COL_COLOR + " text, "
                + COL_VEHICLE_UUID + " text, "
                + COL_VEHICLE_REF_ID + " text, "
                + COL_USER_ID + " integer"
                + " );");
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // WARNING: The column reference can be used for NEW tables and columns
        // Any existing tables and columns will use the "onCreate" strings without fail
    }

    /**
     * All inserts happen in one transaction. A rejected row, such as a duplicate remote id, is
     * only logged, and the remaining rows are still committed.
     */
    public static void bulkInsert(Context ctx, int userDBID, VGDVehicle[] vgdVehicles) {
        DatabaseHelperVanguard dbh = DatabaseHelperVanguard.getInstance(ctx);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.beginTransaction();
        // This case still opens and commits the transaction, just with no writes.
        if ((userDBID == -1) || (vgdVehicles == null)) {
            ExternalLogger.e(ctx, "Error inserting vehicle, userId is -1 or vehicleList is null");
        } else {
            // prepare the bulk of values to insert
            ContentValues values = new ContentValues();
            // One ContentValues object is reused for every vehicle. It is cleared each time so no
            // field carries over from the previous vehicle.
            for (VGDVehicle vgdVehicle : vgdVehicles) {
                values.clear();
                // the remote db id
                values.put(COL_REMOTE_VEHICLE_ID, vgdVehicle.getId());
                // the vehicle make
                values.put(COL_MAKE, vgdVehicle.getMake());
                // the vehicle vin
                values.put(COL_VIN, vgdVehicle.getVin());
                // the vehicle year
                values.put(COL_YEAR, vgdVehicle.getManufacturedYear());
                // the nickname
                values.put(COL_NICKNAME, vgdVehicle.getNickname());
                // plate
                values.put(COL_LICENSE_PLATE, vgdVehicle.getLicensePlateNo());
                // vehicle model
                values.put(COL_MODEL, vgdVehicle.getModel());
                // vehicle color
                values.put(COL_COLOR, vgdVehicle.getColor());
                // vehicle uuid
                values.put(COL_VEHICLE_UUID, vgdVehicle.getVehicleUUID());
                // vehicle reference id
                values.put(COL_VEHICLE_REF_ID, vgdVehicle.getExternalReferenceId());
                // the db id of the user to associate with the vehicle
                values.put(COL_USER_ID, userDBID);

                // perform the actual insert operation
                long vehicleID = db.insert(TABLE_VEHICLE, null, values);

                // check that it inserted correctly
                if (vehicleID == -1) {
                    // db.insert returns -1 instead of throwing when a constraint rejects the row.
                    ExternalLogger.e(ctx, "Error inserting vehicle " + vgdVehicle.getId());
                } else {
                    ExternalLogger.i(ctx, "Inserted vehicle " + vgdVehicle.getId());
                }

            }
        }


        // There is no try/finally here, so an exception thrown inside the loop skips
        // endTransaction and leaves the transaction open.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static VGDVehicle[] getVehicles(Context ctx, int userDBID) {

        // The value -1 means no user, so no query is made.
        if (userDBID == -1) {
            return Empty.vehicleArray;
        }

        // list of vehicles to build
        List<VGDVehicle> list = new ArrayList<>(0);

        DatabaseHelperVanguard dbh = DatabaseHelperVanguard.getInstance(ctx);
        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The query selects only the vehicles linked to userDBID.
            cursor = db.query(TABLE_VEHICLE, null, COL_USER_ID + "=?",
                    new String[]{Integer.toString(userDBID)}, null, null, null);
            if (cursor != null) {
                // With no rows, control falls through to the shared empty array after the cursor
                // is closed.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // encode the vehicle from the data
                        VGDVehicle vehicle = new VGDVehicle();
                        vehicle.setId(cursor.getInt(cursor.getColumnIndex(COL_REMOTE_VEHICLE_ID)));
                        vehicle.setMake(cursor.getString(cursor.getColumnIndex(COL_MAKE)));
                        vehicle.setVin(cursor.getString(cursor.getColumnIndex(COL_VIN)));
                        vehicle.setManufacturedYear(cursor.getString(cursor.getColumnIndex(COL_YEAR)));
                        vehicle.setNickname((cursor.getString(cursor.getColumnIndex(COL_NICKNAME))));
                        vehicle.setLicensePlateNo(cursor.getString(cursor.getColumnIndex(COL_LICENSE_PLATE)));
                        vehicle.setModel(cursor.getString(cursor.getColumnIndex(COL_MODEL)));
                        vehicle.setColor(cursor.getString(cursor.getColumnIndex(COL_COLOR)));
                        vehicle.setVehicleUUID(cursor.getString(cursor.getColumnIndex(COL_VEHICLE_UUID)));
                        vehicle.setExternalReferenceId(cursor.getString(cursor.getColumnIndex(COL_VEHICLE_REF_ID)));
                        // associate with the user
                        vehicle.setUserId(cursor.getInt(cursor.getColumnIndex(COL_USER_ID)));
                        // add to the list
                        list.add(vehicle);
                    }
                    // return the encoded vehicles
                    return list.toArray(Empty.vehicleArray);
                }
            }
        } catch (Exception e) {
            // The exception is rethrown after logging, so callers see database errors instead of
            // an empty array. The finally block still closes the cursor.
            ExternalLogger.ex(ctx, "getVehicles", e);
            // rethrow it up the chain
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // no vehicles were found
        return Empty.vehicleArray;
    }

    /**
     * This deletes by the user column, not the primary key. The long id is bound as a string
     * argument and SQLite compares it against the integer column.
     */
    public static void bulkDelete(Context ctx, long userDBID) {
        SQLiteDatabase db = DatabaseHelperVanguard.getInstance(ctx).getWritableDatabase();
        int deleted = db.delete(TABLE_VEHICLE,
                COL_USER_ID + "=?",
                new String[]{Long.toString(userDBID)}
        );
        // log it
        ExternalLogger.e(ctx, deleted + " vechicles deleted for user " + userDBID);
    }
}

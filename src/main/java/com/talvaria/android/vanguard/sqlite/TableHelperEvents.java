/*
 * Defines table f for per-journey events, with location, time, time zone, an event type code, and
 * limit and actual values, all required. The EVENT_TYPE constants give integer codes 1 to 7 for
 * the event kinds they name. onCreate creates the table and onUpgrade changes nothing.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperEvents {
    public static final String TABLE_EVENTS = "f";

    public static final String COL_JOURNEY_ID = "a";
    public static final String COL_EVENT_TYPE = "b";
    public static final String COL_LATITUDE = "c";
    public static final String COL_LONGITUDE = "d";
    public static final String COL_EVENT_TIME = "e";
    public static final String COL_EVENT_TIMEZONE = "f";
    public static final String COL_EVENT_LIMIT = "g";
    public static final String COL_EVENT_ACTUAL = "h";

    /**
     * The create statement does not restrict COL_EVENT_TYPE to these codes, so any integer is
     * accepted there.
     */
    public static final int EVENT_TYPE_SPEED = 1;
    public static final int EVENT_TYPE_BRAKING = 2;
    public static final int EVENT_TYPE_CORNERING = 3;
    public static final int EVENT_TYPE_ACCELERATION = 4;
    public static final int EVENT_TYPE_ON_PHONE = 5;
    public static final int EVENT_TYPE_TEXTING = 6;
    public static final int EVENT_TYPE_GEOMARKETING = 7;

    /**
     * The projection follows the constants, not the create statement's column order. Journey id,
     * for example, is second here but last in the table.
     */
    public static final String[] AVAILABLE_COLUMNS = new String[] { BaseColumns._ID, COL_JOURNEY_ID, COL_EVENT_TYPE,
            COL_LATITUDE, COL_LONGITUDE, COL_EVENT_TIME, COL_EVENT_TIMEZONE, COL_EVENT_LIMIT, COL_EVENT_ACTUAL };

    public static void onCreate(SQLiteDatabase database) {
        // Every column is not null and none has a default, so each insert must supply all eight
        // data columns.
        database.execSQL("create table "
                + TABLE_EVENTS
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_LATITUDE
                + " real not null, "
                + COL_LONGITUDE
                + " real not null, "
                + COL_EVENT_TIME
                + " integer not null, "
                + COL_EVENT_TIMEZONE
                + " text not null, "
                + COL_EVENT_TYPE
                + " integer not null, "
                + COL_EVENT_LIMIT
                + " integer not null, "
                + COL_EVENT_ACTUAL
                + " integer not null, "
                + COL_JOURNEY_ID
                + " integer not null "
                +");");
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}

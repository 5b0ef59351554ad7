/*
 * Defines table k, which records journeys with user token, user id, phone journey id, start and
 * end coordinates, local start and end dates, distance, duration, a reason code, and actual and
 * required values. Every data column is not null with no default. onCreate creates the table and
 * onUpgrade makes no change for any version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperInvalidJourneys {
    public static final String TABLE_INVALID_JOURNEYS = "k";
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_USER_TOKEN = "a";
    public static final String COL_END_LATITUDE = "b";
    public static final String COL_END_LONGITUDE = "c";
    public static final String COL_REASON_CODE = "d";
    public static final String COL_LOCAL_END_DATE = "e";
    public static final String COL_LOCAL_START_DATE = "f";
    public static final String COL_PHONE_JOURNEY_ID = "g";
    public static final String COL_START_LATITUDE = "h";
    public static final String COL_START_LONGITUDE = "i";
    public static final String COL_TOTAL_DISTANCE = "j";
    public static final String COL_TOTAL_DURATION = "k";
    public static final String COL_VALUE_ACTUAL = "l";
    public static final String COL_VALUE_REQUIRED = "m";
    public static final String COL_USER_ID = "n";


    /**
     * Projection of all fifteen columns in the create statement's order, so cursor positions match
     * the table layout.
     */
    public static final String[] AVAILABLE_COLUMNS = new String[] { COL_ID, COL_USER_TOKEN, COL_END_LATITUDE, COL_END_LONGITUDE,
            COL_REASON_CODE, COL_LOCAL_END_DATE, COL_LOCAL_START_DATE, COL_PHONE_JOURNEY_ID,
            COL_START_LATITUDE, COL_START_LONGITUDE,
            COL_TOTAL_DISTANCE, COL_TOTAL_DURATION, COL_VALUE_ACTUAL, COL_VALUE_REQUIRED, COL_USER_ID};


    public static void onCreate(SQLiteDatabase database) {
        // Dates are stored as text, while coordinates, distance, duration and both values are
        // real. With no defaults, an insert missing any column fails the not null check.
        database.execSQL("create table "
                + TABLE_INVALID_JOURNEYS
                + "("
                + COL_ID
                + " integer primary key autoincrement, "

                + COL_USER_TOKEN
                + " text not null, "

                + COL_END_LATITUDE
                + " real not null, "

                + COL_END_LONGITUDE
                + " real not null, "

                + COL_REASON_CODE
                + " integer not null, "
                + COL_LOCAL_END_DATE
                + " text not null, "
                + COL_LOCAL_START_DATE
                + " text not null, "
                + COL_PHONE_JOURNEY_ID
                + " integer not null, "

                + COL_START_LATITUDE
                + " real not null, "
                + COL_START_LONGITUDE
                + " real not null, "

                + COL_TOTAL_DISTANCE
                + " real not null, "
                + COL_TOTAL_DURATION
                + " real not null, "

                + COL_VALUE_ACTUAL
                + " real not null, "
                + COL_VALUE_REQUIRED
                + " real not null, "

                + COL_USER_ID
                + " integer not null "
                +");");
    }

    /**
     * Empty, so databases at any older version keep this table unchanged.
     */
    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}

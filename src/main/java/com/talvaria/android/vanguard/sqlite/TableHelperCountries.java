/*
 * Declares table b with the _id key and required country id, code, name and service URL columns,
 * plus the matching projection list. onCreate creates the table, and onUpgrade leaves it unchanged
 * for every version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperCountries {

    public static final String TABLE_COUNTRIES = "b";

    public static final String COL_COUNTRY_ID = "a";
    public static final String COL_COUNTRY_CODE = "b";
    public static final String COL_COUNTRY_NAME = "c";
    public static final String COL_COUNTRY_SERVICE_URL = "d";

    public static final String[] AVAILABLE_COLUMNS = new String[] { BaseColumns._ID, COL_COUNTRY_ID, COL_COUNTRY_CODE, COL_COUNTRY_NAME, COL_COUNTRY_SERVICE_URL };


    public static void onCreate(SQLiteDatabase database) {
        // Every data column is not null with no default, so an insert that omits any of them
        // fails.
        database.execSQL("create table "
                + TABLE_COUNTRIES
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_COUNTRY_ID
                + " integer not null, "
                + COL_COUNTRY_CODE
                + " text not null, "
                + COL_COUNTRY_NAME
                + " text not null, "
                + COL_COUNTRY_SERVICE_URL
                + " text not null);");
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}

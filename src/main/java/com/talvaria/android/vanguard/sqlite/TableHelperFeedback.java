/*
 * Defines table g holding feedback text per journey, plus a nullable integer column c. onCreate
 * and the upgrade step build the same schema. For databases older than version 22, onUpgrade drops
 * the table, discarding any stored feedback, and recreates it.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperFeedback {
    public static final String TABLE_FEEDBACK = "g";

    public static final String COL_JOURNEY_ID = "a";
    public static final String COL_FEEDBACK_TEXT = "b";

    /**
     * Column c has no constant, and it is the only data column that allows null.
     */
    public static final String[] AVAILABLE_COLUMNS = new String[] { BaseColumns._ID, COL_JOURNEY_ID, COL_FEEDBACK_TEXT, "c" };


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table "
                + TABLE_FEEDBACK
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_JOURNEY_ID
                + " integer not null, "
                + COL_FEEDBACK_TEXT
                + " text not null, "
                + "c"
                + " integer " + ");");
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades from version 22 onward leave the table as it is. The recreate statement matches
        // onCreate's, so old and new installs end with the same schema.
        if (oldVersion < 22) {
            // Drop and recreate the table
            database.execSQL("DROP TABLE IF EXISTS g");
            database.execSQL("create table "
                    + TABLE_FEEDBACK
                    + "("
                    + BaseColumns._ID
                    + " integer primary key autoincrement, "
                    + COL_JOURNEY_ID
                    + " integer not null, "
                    + COL_FEEDBACK_TEXT
                    + " text not null, "
                    + "c"
                    + " integer " + ");");
        }
    }

}

/*
 * Defines table v with its column constants and projection list, and seeds it at creation.
 * onCreate runs the create statement and then insertDefaultRow, which adds one row from the
 * SdkSetting autostart defaults when all three are usable. onUpgrade changes nothing for any
 * version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperAutostartTimes {

    public static final String TABLE_AUTOSTART_TIMERS = "v";

    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_USER_ID = "a";
    public static final String COL_DAY_NUMBERS = "b";
    public static final String COL_START_TIME = "c";
    public static final String COL_END_TIME = "d";

    /**
     * Projection list of all five columns, beginning with _id.
     */
    public static final String[] AVAILABLE_COLUMNS = new String[] { COL_ID, COL_USER_ID, COL_DAY_NUMBERS, COL_START_TIME, COL_END_TIME };


    public static void onCreate(Context context, SQLiteDatabase database) {
        // User id, day number and both times are required; the day number defaults to 0 when
        // omitted.
        database.execSQL("create table "
                + TABLE_AUTOSTART_TIMERS
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_USER_ID
                + " integer not null, "
                + COL_DAY_NUMBERS
                + " integer not null default 0, "
                + COL_START_TIME
                +" text not null, "
                + COL_END_TIME
                +" text not null);");

        // Seeding happens only here, so it runs at first creation and never on upgrade.
        insertDefaultRow(context, database);
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Insert the default row into the table, only if the default settings are present
     */
    private static void insertDefaultRow(Context context, SQLiteDatabase database){
        StringBuilder sb = new StringBuilder(0);
        String defaultStartTime = SdkSetting.AUTOSTART_DEFAULT_STARTTIME.getDefaultValue();
        String defaultEndTime = SdkSetting.AUTOSTART_DEFAULT_ENDTIME.getDefaultValue();
        // The days default is parsed with new Integer, so a non-numeric value throws
        // NumberFormatException and aborts onCreate.
        int defaultDaysInt = new Integer(SdkSetting.AUTOSTART_DEFAULT_DAYS.getDefaultValue());

        // An empty start or end time, or a days value of 0 or less, skips the insert and leaves
        // the table empty; days 0 is one example.
        if (!defaultStartTime.isEmpty() && !defaultEndTime.isEmpty() && defaultDaysInt > 0){
            // The default row is stored with user id 0
            sb.append("INSERT INTO ")
                    .append(TABLE_AUTOSTART_TIMERS)
                    .append("(").append(COL_USER_ID)
                    .append(",").append(COL_DAY_NUMBERS)
                    .append(",").append(COL_START_TIME).append(",")
                    .append(COL_END_TIME)
                    .append(") VALUES (")
                    .append("0,")
                    .append(defaultDaysInt).append(",")
                    .append("'").append(defaultStartTime).append("',")
                    .append("'").append(defaultEndTime).append("'")
                    .append(")");

            // With days 31 and times 08:00 and 18:00, this runs INSERT INTO v(a,b,c,d) VALUES
            // (0,31,'08:00','18:00').
            database.execSQL(sb.toString());
        }
    }
}

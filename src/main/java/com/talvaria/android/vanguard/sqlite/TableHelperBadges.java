/*
 * Holds the column constants, projection list and create statement for table a, plus an index on
 * column f and an upgrade step. onCreate builds the current schema in one pass. onUpgrade adds
 * column l only for databases older than version 5 and resets the badge definition timestamp kept
 * by SettingsUtils to 0.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.provider.BaseColumns;

import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperBadges {

    public static final String TABLE_BADGES = "a";

    public static final String COL_BADGE_ID = "a";
    public static final String COL_BADGE_IS_IMPERIAL = "b";
    public static final String COL_BADGE_PROGRESS = "c";
    public static final String COL_BADGE_LEVELS = "d";
    public static final String COL_BADGE_DEPENDENCIES = "e";
    public static final String COL_BADGE_JOURNEY_ID_TRIGGERING_LAST_LEVEL = "f";
    public static final String COL_BADGE_LAST_LEVEL_DTM = "g";
    public static final String COL_BADGE_SHARED = "h";
    public static final String COL_BADGE_AUTOSHARED = "i";
    public static final String COL_USER_ID = "k";
    public static final String COL_BADGE_TYPE_ID = "l";

    /**
     * Includes column j, which has no constant. Cursors projected with this list return columns in
     * this order, not the order of the create statement.
     */
    public static final String[] AVAILABLE_COLUMNS = new String[] { BaseColumns._ID,
            COL_BADGE_ID, COL_BADGE_IS_IMPERIAL, COL_BADGE_PROGRESS, COL_BADGE_LEVELS, COL_BADGE_DEPENDENCIES,
            COL_BADGE_JOURNEY_ID_TRIGGERING_LAST_LEVEL, COL_BADGE_LAST_LEVEL_DTM, COL_BADGE_SHARED,
            COL_BADGE_AUTOSHARED, "j", COL_USER_ID, COL_BADGE_TYPE_ID };


    public static void onCreate(SQLiteDatabase database) {
        // Only the imperial flag, dependencies, journey id, last-level time and the share columns
        // may be null. Shared and autoshared default to 0, and j defaults to 1.
        database.execSQL("create table "
                + TABLE_BADGES
                + "("
                + BaseColumns._ID
                + " integer primary key autoincrement, "
                + COL_BADGE_IS_IMPERIAL
                + " integer null, "
                + COL_BADGE_ID
                + " integer not null, "

                + COL_BADGE_PROGRESS
                + " real not null default 0, "

                + COL_BADGE_LEVELS
                + " text not null, "

                + COL_BADGE_DEPENDENCIES + " text, "
                + COL_BADGE_JOURNEY_ID_TRIGGERING_LAST_LEVEL + " integer,"
                + COL_BADGE_LAST_LEVEL_DTM + " integer,"
                + COL_BADGE_SHARED + " integer default 0,"
                + COL_BADGE_AUTOSHARED + " integer default 0,"
                + "j" + " integer default 1,"
                + COL_USER_ID
                + " integer not null, "

                + COL_BADGE_TYPE_ID
                + " integer not null);");
        // Indexes COL_BADGE_JOURNEY_ID_TRIGGERING_LAST_LEVEL (column f), so lookups by that
        // journey id avoid a full table scan.
        database.execSQL("create index idx_badges_f on a(f)");
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases created at version 5 or later already have l from onCreate, so the alter runs
        // only for older ones. The default 0 is needed because SQLite will not add a not null
        // column without a non-null default, and existing rows get type id 0.
        if (oldVersion < 5) {
            ExternalLogger.i(context, "TableHelperBadges", "Upgrading table from version " + oldVersion + " to " + newVersion + ". Performing upgrade...");
            database.execSQL("alter table a add column l integer not null default 0");

            // The timestamp reset runs together with the column addition, once per upgrade from
            // below version 5.
            SettingsUtils.setBadgeDefinitionTimestamp(context, 0L);
        }
    }

}

/*
 * Defines the journeys table in an SQLCipher database: the table name and column keys as short
 * constants, the list of readable columns, the integer codes stored in the status column, and the
 * statements that create and migrate the table. onCreate builds the table and its journey-id index
 * from scratch. onUpgrade runs ordered steps based on the old version, and for versions up to 33
 * it rebuilds the table by calling onCreate. Both methods must therefore keep the same table and
 * index names.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperJourneys
{
	public static final String TABLE_JOURNEYS = "l";

	public static final String COL_ID = "_id";
	public static final String COL_JOURNEY_ID = "a";
	public static final String COL_START_TIME = "b";
	public static final String COL_START_TIMEZONE = "c";
	public static final String COL_START_LOCALITY = "d";
	public static final String COL_END_TIME = "e";
	public static final String COL_END_TIMEZONE = "f";
	public static final String COL_END_LOCALITY = "g";
	public static final String COL_DURATION_JOURNEY = "h";
	public static final String COL_DISTANCE_JOURNEY = "i";
	public static final String COL_JOURNEY_STATUS = "j";
	public static final String COL_JOURNEY_VIEWED = "k";
	public static final String COL_JOURNEY_LAST_PROCESS_ATTEMPT_TIME = "l";
	public static final String COL_RETRIEVE_ATTEMPTS = "m";
	public static final String COL_ARCHIVED = "q";
	public static final String COL_USER_ID = "s";
	public static final String COL_POLYLINE = "t";
	public static final String COL_INVALID_REASON_CODE = "w";
	public static final String COL_INVALID_REASON_TEXT = "x";
	public static final String COL_JOURNEY_INCLUSION_STATE = "y";
	public static final String COL_JOURNEY_USER_ROLE = "z";
	public static final String COL_JOURNEY_USER_ROLE_SYNCHRONISED = "aa";
	public static final String COL_JOURNEY_START_TYPE = "ab";
	public static final String COL_JOURNEY_STOP_TYPE = "ac";

	/**
	 * Projection for queries, in the same order as the columns onCreate declares, including the
	 * raw keys r, u and v; a column added to the table must also be added here to be readable
	 * through this list.
	 */
	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_JOURNEY_ID,
		COL_START_TIME,
		COL_START_TIMEZONE,
		COL_START_LOCALITY,
		COL_END_TIME,
		COL_END_TIMEZONE,
		COL_END_LOCALITY,
		COL_DURATION_JOURNEY,
		COL_DISTANCE_JOURNEY,
		COL_JOURNEY_STATUS,
		COL_JOURNEY_VIEWED,
		COL_JOURNEY_LAST_PROCESS_ATTEMPT_TIME,
		COL_RETRIEVE_ATTEMPTS,
		COL_ARCHIVED,
		"r",
		COL_USER_ID,
		COL_POLYLINE,
		"u",
		"v",
		COL_INVALID_REASON_CODE,
		COL_INVALID_REASON_TEXT,
		COL_JOURNEY_USER_ROLE,
		COL_JOURNEY_USER_ROLE_SYNCHRONISED,
		COL_JOURNEY_START_TYPE,
		COL_JOURNEY_STOP_TYPE
	};

	/**
	 * Integer codes for COL_JOURNEY_STATUS; that column is declared not null with no default, so
	 * every insert must supply a code.
	 */
	public static final int JOURNEY_STATUS_INVALIDATED = -1;
	public static final int JOURNEY_STATUS_IN_PROGRESS = 1;
	public static final int JOURNEY_STATUS_INCOMPLETE = 2;
	public static final int JOURNEY_STATUS_COMPLETE = 3;
	public static final int JOURNEY_STATUS_SENDING = 4;
	public static final int JOURNEY_STATUS_SENT_FOR_SCORING = 5;
	public static final int JOURNEY_STATUS_RETRIEVED = 6;
	public static final int JOURNEY_STATUS_RETRIEVED_NOT_SCORED = 7;


	/**
	 * The _id column is the autoincrement key. Status, viewed, user id and the start and stop
	 * types are not null with no default, so an insert must supply them. Archived defaults to 0
	 * and the two role columns default to 1.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_JOURNEYS + "(" +
						COL_ID + " integer primary key autoincrement, " +
						COL_JOURNEY_ID + " integer not null, " +
						COL_START_TIME + " real null, " +
						COL_START_TIMEZONE + " real null, " +
						COL_START_LOCALITY + " text null, " +
						COL_END_TIME + " real null, " +
						COL_END_TIMEZONE + " real null, " +
						COL_END_LOCALITY + " text null, " +
						COL_DURATION_JOURNEY + " real null, " +
						COL_DISTANCE_JOURNEY + " real null, " +
						COL_JOURNEY_STATUS + " integer not null, " +
						COL_JOURNEY_VIEWED + " integer not null, " +
						COL_JOURNEY_LAST_PROCESS_ATTEMPT_TIME + " real null, " +
						COL_RETRIEVE_ATTEMPTS + " integer null, " +
						COL_ARCHIVED + " integer not null default 0, " +
						"r integer null, " +
						COL_USER_ID + " integer not null ," +
						COL_POLYLINE + " text null, " +
						"u text null, " +
						"v text null, " +
						COL_INVALID_REASON_CODE + " integer null, " +
						COL_INVALID_REASON_TEXT + " text null, " +
						COL_JOURNEY_USER_ROLE + " integer not null default 1," +
						COL_JOURNEY_USER_ROLE_SYNCHRONISED + " integer not null default 1, " +
						COL_JOURNEY_START_TYPE + " integer not null, " +
						COL_JOURNEY_STOP_TYPE + " integer not null" +
						");");

		// Index names are unique across the whole database schema, which is why the rebuild in
		// onUpgrade drops this index before calling onCreate again.
		db.execSQL("create index idx_journeys_a on " + TABLE_JOURNEYS + "(" + COL_JOURNEY_ID + ")");
	}

	/**
	 * Runs each step whose version threshold is above oldVersion, in order; newVersion appears
	 * only in the log line. For oldVersion 3 both blocks run, and the role columns are added first
	 * so the rebuild's copy can select them from the renamed table.
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		ExternalLogger.i(context, "TableHelperJourneys","Upgrading table from version " + oldVersion + " to " + newVersion + ". Performing upgrade...");
		if (oldVersion < 4)
		{
			// SQLite requires a non-null default to add a not null column to a table that may hold
			// rows; here the default of 1 fills every existing row.
			db.execSQL("alter table " + TABLE_JOURNEYS + " add column " + COL_JOURNEY_USER_ROLE + " integer not null default 1");
			db.execSQL("alter table " + TABLE_JOURNEYS + " add column " + COL_JOURNEY_USER_ROLE_SYNCHRONISED + " integer not null default 1");
		}
		// The rebuild runs in this order: rename, drop the index, recreate, copy, drop. The rename
		// frees the table name for onCreate. SQLite keeps an index attached to a renamed table, so
		// without the drop, the create index in onCreate would fail on the existing name.
		if (oldVersion <= 33)
		{
			// Copy old table
			db.execSQL("ALTER TABLE " + TABLE_JOURNEYS + " RENAME TO " + "journeys_temp;");

			// Drop index
			db.execSQL("DROP INDEX IF EXISTS " + "idx_journeys_a");

			// Recreate new table with correct schema
			onCreate(db);

			// Copy items back from old table; start and stop types are set to 0
			String columns = COL_ID + ","
					+ COL_JOURNEY_ID + ","
					+ COL_START_TIME + ","
					+ COL_START_TIMEZONE + ","
					+ COL_START_LOCALITY + ","
					+ COL_END_TIME + ","
					+ COL_END_TIMEZONE + ","
					+ COL_END_LOCALITY + ","
					+ COL_DURATION_JOURNEY + ","
					+ COL_DISTANCE_JOURNEY + ","
					+ COL_JOURNEY_STATUS + ","
					+ COL_JOURNEY_VIEWED + ","
					+ COL_JOURNEY_LAST_PROCESS_ATTEMPT_TIME + ","
					+ COL_RETRIEVE_ATTEMPTS + ","
					+ COL_ARCHIVED + ","
					+ "r,"
					+ COL_USER_ID + ","
					+ COL_POLYLINE + ","
					+ "u,"
					+ "v,"
					+ COL_INVALID_REASON_CODE + ","
					+ COL_INVALID_REASON_TEXT + ","
					+ COL_JOURNEY_USER_ROLE + ","
					+ COL_JOURNEY_USER_ROLE_SYNCHRONISED;
			// Copies every shared column by name, so _id values are kept. It supplies 0 for the
			// start and stop types, which the new table declares not null with no default.
			db.execSQL(
					"INSERT INTO " + TABLE_JOURNEYS + " (" + columns + "," + COL_JOURNEY_START_TYPE + "," + COL_JOURNEY_STOP_TYPE + ")"
							+ " SELECT " + columns + ",0,0"
							+ " FROM " + "journeys_temp;");

			// Drop original table
			db.execSQL("DROP TABLE " + "journeys_temp;");
		}
	}

}

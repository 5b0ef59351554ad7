/*
 * Defines the phone activity table: column keys, a projection in table order, and onCreate, which
 * makes _id the autoincrement key, leaves the journey and call columns nullable and requires a
 * user id on every row.
 */
package com.talvaria.android.vanguard.sqlite;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperPhoneActivity
{
	public static final String TABLE_PHONE_ACTIVITY = "n";

	public static final String COL_JOURNEY_ID = "a";
	public static final String COL_RECEIVED_CALL = "b";
	public static final String COL_MADE_CALLS = "c";
	public static final String COL_USER_ID = "d";

	public static final String[] AVAILABLE_COLUMNS = new String[]
			{
					"_id",
					COL_JOURNEY_ID,
					COL_RECEIVED_CALL,
					COL_MADE_CALLS,
					COL_USER_ID
			};

	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_PHONE_ACTIVITY + "(" +
				"_id integer primary key autoincrement, " +
				COL_JOURNEY_ID + " integer null, " +
				COL_RECEIVED_CALL + " integer null, " +
				COL_MADE_CALLS + " integer null, " +
				COL_USER_ID + " integer not null " +
				");");
	}
}

/*
 * Stores queued requests per user: path, method, headers, body, retry count, expiry, creation time
 * and expected response code. onCreate uses create if not exists, so onUpgrade can call it for
 * versions below 34 without failing when the table is already there. The later step adds the
 * expected response code column only if SqliteUtils.columnExists reports it absent.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperMessageQueue
{
	public static final String TABLE_NAME = "m1";

	// Columns
	public static final String COL_ID = "_id";
	public static final String COL_USER_ID = "a";
	public static final String COL_PATH = "b";
	public static final String COL_METHOD = "c";
	public static final String COL_HEADERS = "d";
	public static final String COL_REQUEST = "e";
	public static final String COL_REQUEST_RETRIED_COUNT = "f";
	public static final String COL_REQUEST_EXPIRES = "g";
	public static final String COL_REQUEST_CREATED = "h";
	public static final String COL_EXPECTED_RESPONSE_CODE = "i";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_USER_ID,
		COL_PATH,
		COL_METHOD,
		COL_HEADERS,
		COL_REQUEST,
		COL_REQUEST_RETRIED_COUNT,
		COL_REQUEST_EXPIRES,
		COL_REQUEST_CREATED,
		COL_EXPECTED_RESPONSE_CODE
	};

	public static void onCreate(SQLiteDatabase db)
	{
		// When no value is given, the retry count starts at 0, the created column takes the
		// date-time text SQLite produces for CURRENT_TIMESTAMP, and the expected response code is
		// the text '200'.
		db.execSQL("create table if not exists " + TABLE_NAME + "(" +
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COL_USER_ID + " INTEGER, " +
				COL_PATH + " TEXT, " +
				COL_METHOD + " TEXT, " +
				COL_HEADERS + " TEXT, " +
				COL_REQUEST + " TEXT, " +
				COL_REQUEST_RETRIED_COUNT + " INTEGER DEFAULT 0, " +
				COL_REQUEST_EXPIRES + " INTEGER, " +
				COL_REQUEST_CREATED + " INTEGER DEFAULT CURRENT_TIMESTAMP, " +
				COL_EXPECTED_RESPONSE_CODE + " TEXT not null default '200'" +
				");");
	}


	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 34)
		{
			onCreate(db);
		}
		// Example: from version 30, onCreate runs first and already declares column i, so the
		// check skips the alter. From version 35, a table without i gets the column added, with
		// every existing row set to '200'.
		if (oldVersion <= 36)
		{
			if (!SqliteUtils.columnExists(context, db, TABLE_NAME, COL_EXPECTED_RESPONSE_CODE))
			{
				db.execSQL("alter table " + TABLE_NAME + " add column " + COL_EXPECTED_RESPONSE_CODE + " text not null default '200'");
			}
		}
	}
}

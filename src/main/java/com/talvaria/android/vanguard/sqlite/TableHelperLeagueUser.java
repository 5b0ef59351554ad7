/*
 * Defines the league user table and migrates it. For old versions up to 17, onUpgrade queries the
 * table only to read its column names from the cursor. It adds the server last-updated column when
 * the cursor reports that column missing. Because of this check, the step changes nothing when the
 * column is already there.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperLeagueUser
{
	public static final String TABLE_LEAGUE_USER = "mb";

	public static final String COL_IS_USER = "a";
	public static final String COL_NAME = "b";
	public static final String COL_RANK = "c";
	public static final String COL_REGION = "d";
	public static final String COL_TOP_PERCENTAGE = "e";
	public static final String COL_VALUE = "f";
	public static final String COL_USER_ID = "g";
	public static final String COL_USER_COUNT = "h";
	public static final String COL_SERVER_LAST_UPDATED = "i";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		"_id",
		COL_IS_USER,
		COL_NAME,
		COL_RANK,
		COL_REGION,
		COL_TOP_PERCENTAGE,
		COL_VALUE,
		COL_USER_ID,
		COL_USER_COUNT,
		COL_SERVER_LAST_UPDATED
	};

	/**
	 * The user count and server last-updated columns are nullable, so the later alter can add the
	 * last-updated column without a default.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_LEAGUE_USER + "(" +
				"_id integer primary key autoincrement, " +
				COL_IS_USER + " integer not null, " +
				COL_NAME + " text not null, " +
				COL_RANK + " integer not null, " +
				COL_REGION + " text, " +
				COL_TOP_PERCENTAGE + " integer not null, " +
				COL_VALUE + " real not null, " +
				COL_USER_ID + " integer not null, " +
				COL_USER_COUNT + " integer, " +
				COL_SERVER_LAST_UPDATED + " integer" +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion <= 17)
		{
			Cursor cursor = null;
			try
			{
				// Selects all columns with no filter; only the cursor's column names are used, and
				// no row is read.
				cursor = db.query(TABLE_LEAGUE_USER, null, null, null, null, null, null);
				if (cursor != null)
				{
					int columnIndex = cursor.getColumnIndex(COL_SERVER_LAST_UPDATED);

					// getColumnIndex returns -1 when the name is not among the result columns, as
					// on a table created before this column existed.
					if (columnIndex == -1) // Column does not exist
					{
						ExternalLogger.i(context, "TableHelperLeagueUser", "Upgrading table from version " + oldVersion + " to " + newVersion + ". Performing upgrade...");
						db.execSQL("alter table " + TABLE_LEAGUE_USER + " add column " + COL_SERVER_LAST_UPDATED + " integer");
					}
				}
			}
			catch (Exception e)
			{
				// The failure is logged and rethrown so the upgrade still fails; the finally block
				// closes the cursor on both the normal and the failing path.
				ExternalLogger.ex(context, "onUpgrade", e);
				throw e;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}
}

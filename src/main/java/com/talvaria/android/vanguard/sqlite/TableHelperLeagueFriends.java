/*
 * Holds the column keys and projection for the league friends table and the statement that creates
 * it; onUpgrade drops the table and creates it empty again when the old version is below 18.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperLeagueFriends
{
	public static final String TABLE_FRIENDS = "ma";

	public static final String COL_IS_USER = "a";
	public static final String COL_NAME = "b";
	public static final String COL_RANK = "c";
	public static final String COL_REGION = "d";
	public static final String COL_TOP_PERCENTAGE = "e";
	public static final String COL_VALUE = "f";
	public static final String COL_USER_ID = "g";
	public static final String COL_FRIENDSHIP_ID = "h";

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
		COL_FRIENDSHIP_ID
	};

	/**
	 * Only region and value may be null, so an insert must supply every other column.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_FRIENDS + "(" +
				"_id integer primary key autoincrement, " +
				COL_IS_USER + " integer not null, " +
				COL_NAME + " text not null, " +
				COL_RANK + " integer not null, " +
				COL_REGION + " text, " +
				COL_TOP_PERCENTAGE + " integer not null, " +
				COL_VALUE + " real, " +
				COL_USER_ID + " integer not null, " +
				COL_FRIENDSHIP_ID + " integer not null " +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The drop uses IF EXISTS, so this step also works when the table was never created. Every
		// stored row is discarded before onCreate builds the current schema.
		if (oldVersion < 18)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
			onCreate(db);
		}
	}
}

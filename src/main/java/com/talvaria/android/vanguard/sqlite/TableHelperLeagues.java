/*
 * Defines the leagues table: constant column keys, a projection in table order, and the create
 * statement; onUpgrade changes nothing for any version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperLeagues
{
	public static final String TABLE_LEAGUES = "m";

	public static final String COL_ID = "_id";
	public static final String COL_IS_USER = "a";
	public static final String COL_NAME = "b";
	public static final String COL_RANK = "c";
	public static final String COL_REGION = "d";
	public static final String COL_TOP_PERCENTAGE = "e";
	public static final String COL_VALUE = "f";
	public static final String COL_USER_ID = "g";
	public static final String COL_IS_BOTTOM_SECTION = "h";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_IS_USER,
		COL_NAME,
		COL_RANK,
		COL_REGION,
		COL_TOP_PERCENTAGE,
		COL_VALUE,
		COL_USER_ID,
		COL_IS_BOTTOM_SECTION
	};

	/**
	 * Creates the table with _id as the autoincrement key. Region and the bottom-section flag may
	 * be null, while the user flag, name, rank, percentage, value and user id must be supplied on
	 * insert.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_LEAGUES + "(" +
				COL_ID + " integer primary key autoincrement, " +
				COL_IS_USER + " integer not null, " +
				COL_NAME + " text not null, " +
				COL_RANK + " integer not null, " +
				COL_REGION + " text, " +
				COL_TOP_PERCENTAGE + " integer not null, " +
				COL_VALUE + " real not null, " +
				COL_USER_ID + " integer not null, " +
				COL_IS_BOTTOM_SECTION + " integer" +
				");");
	}


	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

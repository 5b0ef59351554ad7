/*
 * Defines the stats table, which holds typed real values per user, together with its create
 * statement and an upgrade method that changes nothing.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperStats
{
	public static final String TABLE_STATS = "y";
	public static final String COL_STAT_TYPE = "a";
	public static final String COL_STAT_VALUE = "b";
	public static final String COL_USER_ID = "c";

	/**
	 * The projection lists the three data columns and leaves out _id, so a cursor built from it
	 * carries no row id.
	 */
	public static final String[] AVAILABLE_COLUMNS = new String[]
		{
				COL_STAT_TYPE,
				COL_STAT_VALUE,
				COL_USER_ID
		};

	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_STATS + "(" +
				"_id integer primary key autoincrement, " +
				COL_STAT_TYPE + " integer not null, " +
				COL_STAT_VALUE + " real not null, " +
				COL_USER_ID + " integer not null " +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

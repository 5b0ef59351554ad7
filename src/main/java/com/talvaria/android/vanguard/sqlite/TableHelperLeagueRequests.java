/*
 * Defines the league requests table: its column keys, a projection that includes the raw key d,
 * and the create statement; onUpgrade makes no change for any version, so the schema stays as
 * first created.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperLeagueRequests
{
	public static final String TABLE_REQUESTS = "mc";

	public static final String COL_ID = "_id";
	public static final String COL_USER_ID = "a";
	public static final String COL_REQUEST_ID = "b";
	public static final String COL_REQUEST_NAME = "c";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_USER_ID,
		COL_REQUEST_ID,
		COL_REQUEST_NAME,
		"d"
	};

	/**
	 * Only d may be null; the user id, request id and request name must be given on every insert.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_REQUESTS + "(" +
				COL_ID + " integer primary key autoincrement, " +
				COL_USER_ID + " integer not null, " +
				COL_REQUEST_ID + " integer not null, " +
				COL_REQUEST_NAME + " text not null, " +
				"d" + " text" +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

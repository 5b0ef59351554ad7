/*
 * Defines the policy named driver table: each row holds a driver index stored as real, an optional
 * name, a user id and a text policy id; onUpgrade changes nothing for any version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperPolicyNamedDriver
{

	public static final String TABLE_POLICY_NAMED_DRIVER = "oa";

	public static final String COL_DRIVER_INDEX = "a";
	public static final String COL_NAME = "b";
	public static final String COL_USER_ID = "c";
	public static final String COL_POLICY_ID = "d";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		"_id",
		COL_DRIVER_INDEX,
		COL_NAME,
		COL_USER_ID,
		COL_POLICY_ID
	};

	/**
	 * The policy id column is text, the same type as the policy id in the policy table, and it may
	 * not be null.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_POLICY_NAMED_DRIVER + "(" +
				"_id integer primary key autoincrement, " +
				COL_DRIVER_INDEX + " real not null, " +
				COL_NAME + " text , " +
				COL_USER_ID + " integer not null, " +
				COL_POLICY_ID + " text not null" +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

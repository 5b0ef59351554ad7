/*
 * Defines the policy vehicle table, one row per vehicle with an optional description and VRM, a
 * required user id and a required text policy id; onUpgrade changes nothing for any version.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperPolicyVehicle
{
	public static final String TABLE_POLICY_VEHICLE = "ob";

	public static final String COL_DESCRIPTION = "a";
	public static final String COL_VRM = "b";
	public static final String COL_USER_ID = "c";
	public static final String COL_POLICY_ID = "d";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		"_id",
		COL_DESCRIPTION,
		COL_VRM,
		COL_USER_ID,
		COL_POLICY_ID
	};

	/**
	 * Only description and VRM may be null; every insert must supply user id and policy id.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_POLICY_VEHICLE + "(" +
				"_id integer primary key autoincrement, " +
				COL_DESCRIPTION + " text , " +
				COL_VRM + " text , " +
				COL_USER_ID + " integer not null, " +
				COL_POLICY_ID + " text not null" +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

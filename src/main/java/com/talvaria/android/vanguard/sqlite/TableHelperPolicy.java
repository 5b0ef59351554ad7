/*
 * Defines the policy table, holding a text policy id, a user id and text expiry and renewal dates;
 * onUpgrade rebuilds the table from scratch for old versions below 9.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperPolicy
{

	public static final String TABLE_POLICY = "o";

	public static final String COL_POLICY_ID = "b";
	public static final String COL_USER_ID = "p";
	public static final String COL_EXPIRY_DATE = "q";
	public static final String COL_RENEWAL_DATE = "r";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		"_id",
		COL_POLICY_ID,
		COL_USER_ID,
		COL_EXPIRY_DATE,
		COL_RENEWAL_DATE
	};

	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_POLICY + "(" +
				"_id integer primary key autoincrement, " +
				COL_POLICY_ID + " text not null, " +
				COL_USER_ID + " integer not null, " +
				COL_EXPIRY_DATE + " text , " +
				COL_RENEWAL_DATE + " text " +
				");");
	}

	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The drop has no IF EXISTS, so this step needs the table to be present. All stored
		// policies are discarded, and onCreate then builds the current table empty.
		if (oldVersion < 9)
		{
			ExternalLogger.i(context, "TableHelperPolicy.onUpgrade", "Dropping table and re-adding.");
			db.execSQL("drop table " + TABLE_POLICY);
			onCreate(db);
		}
	}
}

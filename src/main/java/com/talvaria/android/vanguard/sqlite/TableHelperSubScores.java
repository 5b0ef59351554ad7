/*
 * Defines the sub-scores table, holding a typed real value per journey id, and the statement that
 * creates it.
 */
package com.talvaria.android.vanguard.sqlite;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperSubScores
{
	public static final String TABLE_SUB_SCORES = "aa";

	public static final String COL_SUB_SCORE_TYPE = "a";
	public static final String COL_SUB_SCORE_VALUE = "b";
	public static final String COL_JOURNEY_ID = "c";

	/**
	 * Projection of the three data columns; the table also has an _id column, which this list does
	 * not include.
	 */
	public static final String[] AVAILABLE_COLUMNS = new String[]
		{
				COL_SUB_SCORE_TYPE,
				COL_SUB_SCORE_VALUE,
				COL_JOURNEY_ID
		};

	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_SUB_SCORES + "(" +
				"_id integer primary key autoincrement, " +
				COL_SUB_SCORE_TYPE + " integer not null, " +
				COL_SUB_SCORE_VALUE + " real not null, " +
				COL_JOURNEY_ID + " integer not null " +
				");");
	}
}

/*
 * Describes the metrics table, whose rows hold an epoch, user and journey ids, a metric name, a
 * text value, and a time zone offset and id. onCreate builds the table plus two indexes that both
 * start with journey id and user id. onUpgrade adds the offset column, the indexes and the zone id
 * column in version order, skipping each column that SchemaUtils.hasColumn reports as present.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperMetrics
{
	public static final String TABLE_METRICS = "ba";
	public static final String COL_ID = "_id";
	public static final String COL_EPOCH = "a";
	public static final String COL_USER_ID = "b";
	public static final String COL_JOURNEY_ID = "c";
	public static final String COL_METRIC_NAME = "d";
	public static final String COL_METRIC_VALUE = "e";
	public static final String COL_TZ_OFFSET = "f";
	public static final String COL_TZ_ID = "g";

	@SuppressWarnings("SpellCheckingInspection")
	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_EPOCH,
		COL_USER_ID,
		COL_JOURNEY_ID,
		COL_METRIC_NAME,
		COL_METRIC_VALUE,
		COL_TZ_OFFSET,
		COL_TZ_ID
	};

	/**
	 * Built once when the class loads, so the default for COL_TZ_ID is the device's default zone
	 * id at that moment, not the zone at insert time.
	 */
	private static final String createTableSql = "create table " + TABLE_METRICS + "(" +
			COL_ID + " integer primary key autoincrement, " +
			COL_EPOCH + " integer not null, " +
			COL_USER_ID + " integer not null, " +
			COL_JOURNEY_ID + " integer not null, " +
			COL_METRIC_NAME + " text not null, " +
			COL_METRIC_VALUE + " text, " +
			COL_TZ_OFFSET + " integer not null, " +
			COL_TZ_ID + " text not null default '" + TimeZone.getDefault().getID() + "'" +
			");";

	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL(createTableSql);
		// The two indexes share the journey id and user id prefix; the second also covers the
		// metric name for lookups that filter on all three columns.
		db.execSQL("create index idx_metrics_c on " + TABLE_METRICS + "(" + COL_JOURNEY_ID + ", " + COL_USER_ID + ")");
		db.execSQL("create index idx_metrics_pulses_c on " + TABLE_METRICS + "(" + COL_JOURNEY_ID + ", " + COL_USER_ID + ", " + COL_METRIC_NAME + ")");
	}


	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The offset column is added with default 0, since the string concatenation yields
		// "integer not null default 0". SQLite needs a non-null default to add a not null column
		// to a table that may already hold rows.
		if (oldVersion < 31)
		{
			if (!SchemaUtils.hasColumn(context, db, TABLE_METRICS, COL_TZ_OFFSET))
			{
				ExternalLogger.i(context, "TableHelperMetrics.onUpgrade", "Updating table, adding COL_TZ_OFFSET column");
				SchemaUtils.addColumn(db, TABLE_METRICS, COL_TZ_OFFSET, "integer not null default " + 0);
			}
			else
			{
				ExternalLogger.i(context, "TableHelperMetrics.onUpgrade", "Skip adding COL_TZ_OFFSET column as already present");
			}
		}
		// These statements have no if not exists, so they succeed only when neither index exists
		// yet.
		if (oldVersion < 39)
		{
			// Add indexes to metric table
			db.execSQL("create index idx_metrics_c on " + TABLE_METRICS + "(" + COL_JOURNEY_ID + ", " + COL_USER_ID + ")");
			db.execSQL("create index idx_metrics_pulses_c on " + TABLE_METRICS + "(" + COL_JOURNEY_ID + ", " + COL_USER_ID + ", " + COL_METRIC_NAME + ")");
		}
		if (oldVersion < 41)
		{
			// Existing rows receive the zone id the device reports during the upgrade, so every
			// old metric gets that same zone regardless of when it was recorded.
			if (!SchemaUtils.hasColumn(context, db, TABLE_METRICS, COL_TZ_ID))
			{
				ExternalLogger.i(context, "TableHelperMetrics.onUpgrade", "Updating table, adding COL_TZ column");
				SchemaUtils.addColumn(db, TABLE_METRICS, COL_TZ_ID, "text not null default '" + TimeZone.getDefault().getID() + "'");
			}
			else
			{
				ExternalLogger.i(context, "TableHelperMetrics.onUpgrade", "Skip adding COL_TZ column as already present");
			}
		}
	}
}

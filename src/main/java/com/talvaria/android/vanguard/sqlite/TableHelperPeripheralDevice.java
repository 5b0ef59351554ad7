/*
 * Defines the peripheral device table, one row per device. Each row holds its MAC address,
 * connection state, pairing and last-connected dates, vendor, model, firmware, insertion count,
 * timing fields, auto-connect flag, type and boot mode. onCreate builds the full schema. onUpgrade
 * adds five later columns, each only when the old version predates it and SchemaUtils.hasColumn
 * reports it missing, so a rerun step does not fail on a duplicate column.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperPeripheralDevice
{
	public static final String TABLE_PERIPHERAL_DEVICE = "pd";

	public static final String COL_ID = "_id";
	public static final String COL_MAC_ADDRESS = "a";
	public static final String COL_CONNECTED_STATE = "b";
	public static final String COL_ORIGINAL_PAIRED_DATE = "c";
	public static final String COL_DEVICE_VENDOR = "d";
	public static final String COL_DEVICE_MODEL = "e";
	public static final String COL_FIRMWARE_VERSION = "f";
	public static final String COL_INSERTION_COUNT = "g";
	public static final String COL_PLUGGED_IN_TIME = "h";
	public static final String COL_LAST_CONNECTED_DATE = "i";
	public static final String COL_AUTO_CONNECT_ON_DISCOVERY = "j";
	public static final String COL_IGNITION_ON_TIME = "k";
	public static final String COL_TYPE = "l";
	public static final String COL_BOOT_MODE = "m";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		COL_ID,
		COL_MAC_ADDRESS,
		COL_CONNECTED_STATE,
		COL_ORIGINAL_PAIRED_DATE,
		COL_DEVICE_VENDOR,
		COL_DEVICE_MODEL,
		COL_FIRMWARE_VERSION,
		COL_INSERTION_COUNT,
		COL_PLUGGED_IN_TIME,
		COL_LAST_CONNECTED_DATE,
		COL_AUTO_CONNECT_ON_DISCOVERY,
		COL_IGNITION_ON_TIME,
		COL_TYPE,
		COL_BOOT_MODE
	};

	public static void onCreate(SQLiteDatabase db)
	{
		// Text columns are declared as "text" so that they get text affinity and keep their
		// values as written.
		db.execSQL("create table " + TABLE_PERIPHERAL_DEVICE + "(" +
				COL_ID + " integer primary key autoincrement, " +
				COL_MAC_ADDRESS + " text not null, " +
				COL_CONNECTED_STATE + " integer not null, " +
				COL_ORIGINAL_PAIRED_DATE + " real not null, " +
				COL_DEVICE_VENDOR + " text not null, " +
				COL_DEVICE_MODEL + " text null, " +
				COL_FIRMWARE_VERSION + " text not null, " +
				COL_INSERTION_COUNT + " integer null, " +
				COL_PLUGGED_IN_TIME + " integer null," +
				COL_LAST_CONNECTED_DATE + " real not null," +
				COL_AUTO_CONNECT_ON_DISCOVERY + " integer not null," +
				COL_IGNITION_ON_TIME + " integer null, " +
				COL_TYPE + " integer not null, " +
				COL_BOOT_MODE + " integer not null " +
				");");
	}

	/**
	 * Each added column is not null, so each alter supplies a default that SQLite writes into
	 * every existing row: 0 for the dates, the flag, ignition time and boot mode, and -1 for the
	 * type.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Example: from version 29, all five steps are considered; from version 33, only the type
		// and boot mode steps run, since 33 is below 35 but not below 30, 31 or 32.
		if ((oldVersion < 30) && (!SchemaUtils.hasColumn(context, db, TABLE_PERIPHERAL_DEVICE, COL_LAST_CONNECTED_DATE)))
		{
			db.execSQL("alter table " + TABLE_PERIPHERAL_DEVICE + " add column " + COL_LAST_CONNECTED_DATE + " real not null default 0");
		}
		if ((oldVersion < 31) && (!SchemaUtils.hasColumn(context, db, TABLE_PERIPHERAL_DEVICE, COL_AUTO_CONNECT_ON_DISCOVERY)))
		{
			db.execSQL("alter table " + TABLE_PERIPHERAL_DEVICE + " add column " + COL_AUTO_CONNECT_ON_DISCOVERY + " integer not null default 0");
		}
		if ((oldVersion < 32) && (!SchemaUtils.hasColumn(context, db, TABLE_PERIPHERAL_DEVICE, COL_IGNITION_ON_TIME)))
		{
			db.execSQL("alter table " + TABLE_PERIPHERAL_DEVICE + " add column " + COL_IGNITION_ON_TIME + " integer not null default 0");
		}
		// Type and boot mode share threshold 35 but are checked separately, so a table that
		// already holds one of them still gets the other.
		if ((oldVersion < 35) && (!SchemaUtils.hasColumn(context, db, TABLE_PERIPHERAL_DEVICE, COL_TYPE)))
		{
			db.execSQL("alter table " + TABLE_PERIPHERAL_DEVICE + " add column " + COL_TYPE + " integer not null default -1");
		}
		if ((oldVersion < 35) && (!SchemaUtils.hasColumn(context, db, TABLE_PERIPHERAL_DEVICE, COL_BOOT_MODE)))
		{
			db.execSQL("alter table " + TABLE_PERIPHERAL_DEVICE + " add column " + COL_BOOT_MODE + " integer not null default 0");
		}
	}
}

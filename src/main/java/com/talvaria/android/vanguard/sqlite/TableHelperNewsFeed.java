/*
 * Defines the news feed table and its upgrades. Each row holds, for one user, an item type, remote
 * ids, title and article text, two URL fields, time, priority, epoch, pinned and first flags, a
 * level and a contextual id. onUpgrade appends the level column for versions below 16, then the
 * contextual id column for versions below 19. A table from version 10 therefore gets both columns,
 * in the same order onCreate declares them.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

public class TableHelperNewsFeed
{
	// Table
	public static final String TABLE_NEWS_FEED = "z";

	// Columns
	public static final String COL_ITEM_TYPE = "a";
	public static final String COL_ITEM_REMOTE_ID = "b";
	public static final String COL_ITEM_TITLE = "c";
	public static final String COL_ITEM_ARTICLE = "d";
	public static final String COL_ITEM_IMAGE_URLS = "e";
	public static final String COL_ITEM_INFO_URLS = "f";
	public static final String COL_ITEM_DATETIME = "g";
	public static final String COL_ITEM_PRIORITY = "h";
	public static final String COL_ITEM_EPOCH = "i";
	public static final String COL_USER_ID = "j";
	public static final String COL_REMOTE_ID = "k";
	public static final String COL_PINNED = "l";
	public static final String COL_IS_FIRST = "m";
	public static final String COL_ITEM_LEVEL = "n";
	public static final String COL_CONTEXUAL_ID = "o";

	public static final String[] AVAILABLE_COLUMNS = new String[]
	{
		"_id",
		COL_ITEM_TYPE,
		COL_ITEM_REMOTE_ID,
		COL_ITEM_TITLE,
		COL_ITEM_ARTICLE,
		COL_ITEM_IMAGE_URLS,
		COL_ITEM_INFO_URLS,
		COL_ITEM_DATETIME,
		COL_ITEM_PRIORITY,
		COL_ITEM_EPOCH,
		COL_USER_ID,
		COL_REMOTE_ID,
		COL_PINNED,
		COL_IS_FIRST,
		COL_ITEM_LEVEL,
		COL_CONTEXUAL_ID
	};

	/**
	 * Title, article, the two URL fields, level and contextual id may be null; every other column
	 * must be given on insert.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + TABLE_NEWS_FEED + "(" +
						"_id integer primary key autoincrement, " +
						COL_ITEM_TYPE + " integer not null, " +
						COL_ITEM_REMOTE_ID + " integer not null, " +
						COL_ITEM_TITLE + " text null, " +
						COL_ITEM_ARTICLE + " text null, " +
						COL_ITEM_IMAGE_URLS + " integer null, " +
						COL_ITEM_INFO_URLS + " integer null, " +
						COL_ITEM_DATETIME + " integer not null, " +
						COL_ITEM_PRIORITY + " integer not null, " +
						COL_ITEM_EPOCH + " integer not null, " +
						COL_USER_ID + " integer not null ," +
						COL_REMOTE_ID + " integer not null ," +
						COL_PINNED + " integer not null ," +
						COL_IS_FIRST + " integer not null, " +
						COL_ITEM_LEVEL + " integer null, " +
						COL_CONTEXUAL_ID + " integer null" +
						");");
	}


	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Both added columns are nullable, so existing rows hold null for them and no default is
		// needed.
		if (oldVersion < 16)
		{
			ExternalLogger.i(context, "TableHelperNewsFeed.onUpgrade", "Updating table, adding column");
			db.execSQL("alter table " + TABLE_NEWS_FEED + " add column " + COL_ITEM_LEVEL + " integer null");
		}
		// No column check guards these alters, so each step assumes a table from that old version
		// lacks the column being added.
		if (oldVersion < 19)
		{
			ExternalLogger.i(context, "TableHelperNewsFeed.onUpgrade", "Updating table, adding column contextual id");
			db.execSQL("alter table " + TABLE_NEWS_FEED + " add column " + COL_CONTEXUAL_ID + " integer null");
		}
	}
}

package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Manages the User table in the database
 * <p>
 * <b>Column Definitions:</b>
 * <ul>
 * <li><b>{@link #COL_ID "_id"}</b> the key to identify this user</li>
 * <li><b>{@link #COL_FIRST_NAME "c"}</b> the first name of the user</li>
 * <li><b>{@link #COL_SURNAME "d"}</b> the surname of the user</li>
 * <li><b>{@link #COL_DOB "e"}</b> the user's date of birth</li>
 * <li><b>{@link #COL_EMAIL "f"}</b> the user's email address</li>
 * <li><b>{@link #COL_VRM "g"}</b> the vrm of the user's vehicle</li>
 * <li><b>{@link #COL_IS_ACTIVE "i"}</b> flag indicating whether this is a active user </li>
 * <li><b>{@link #COL_IS_ANON_USER "j"}</b> flag indicating whether this is a anonymous/guest user account</li>
 * <li><b>{@link #COL_GENDER "k"}</b> the user's gender</li>
 * <li><b>{@link #COL_POSTCODE "l"}</b> the postcode of the user</li>
 * <li><b>{@link #COL_REGION "m"}</b> the region the user is located</li>
 * <li><b>{@link #COL_IS_POLICY_REGISTERED "o"}</b> flag indicating whether policy has been registered or not</li>
 * <li><b>{@link #COL_ADNA_POST_THRESHOLD "q"}</b> flag indicating whether the registration attempt has been made or not</li>
 * <li><b>{@link #COL_CLIENT_NAME "r"}</b> the user's client name</li>
 * <li><b>{@link #COL_QUOTE_FETCH_COUNT "s"}</b> the quote count associated with the user</li>
 * <li><b>{@link #COL_DISCOUNT_AMOUNT "t"}</b> the percentage of the monetary discount</li>
 * <li><b>{@link #COL_PROMO_CODE "u"}</b> the current promo code</li>
 * <li><b>{@link #COL_QUOTE_URL "v"}</b> the url of the quote page</li>
 * <li><b>{@link #COL_LOYALTY_NUMBER "w"}</b> the loyalty number associated with the user</li>
 * <li><b>{@link #COL_REGISTRATION_DATE "x"}</b> the registration date of the user</li>
 * <li><b>{@link #COL_SCORE_NARRATIVE "y"}</b> the score narrative string</li>
 * <li><b>{@link #COL_CURRENT_VEHICLE "cv"}</b> the current vehicle of the user</li>
 * </ul>
 * </p>
 */
public class TableHelperUser {

	/**
	 * The table and column names are single letters, so every SQL string and cursor lookup in this
	 * class has to use these constants or the same literal letters.
	 */
	public static final String TABLE_USER = "u";

	public static final String COL_ID = "_id";
	public static final String COL_FIRST_NAME = "c";
	public static final String COL_SURNAME = "d";
	public static final String COL_DOB = "e";
	public static final String COL_EMAIL = "f";
	public static final String COL_VRM = "g";
	public static final String COL_IS_ACTIVE = "i";
	public static final String COL_IS_ANON_USER = "j";
	public static final String COL_GENDER = "k";

	public static final String COL_POSTCODE = "l";
	public static final String COL_REGION = "m";
	public static final String COL_IS_POLICY_REGISTERED = "o";
	public static final String COL_ADNA_POST_THRESHOLD = "q";
	public static final String COL_CLIENT_NAME = "r";
	public static final String COL_QUOTE_FETCH_COUNT = "s";
	public static final String COL_DISCOUNT_AMOUNT = "t";
	public static final String COL_PROMO_CODE = "u";
	public static final String COL_QUOTE_URL = "v";
	public static final String COL_LOYALTY_NUMBER = "w";
	public static final String COL_REGISTRATION_DATE = "x";
	public static final String COL_SCORE_NARRATIVE = "y";
	public static final String COL_CURRENT_VEHICLE = "cv";

	/**
	 * Same order as the column list in the class comment. It does not include the auth columns
	 * removed by the version 40 rebuild.
	 */
	public static final String[] AVAILABLE_COLUMNS = {
			COL_ID,
			COL_FIRST_NAME,
			COL_SURNAME,
			COL_DOB,
			COL_EMAIL,
			COL_VRM,
			COL_IS_ACTIVE,
			COL_IS_ANON_USER,
			COL_GENDER,
			COL_POSTCODE,
			COL_REGION,
			COL_IS_POLICY_REGISTERED,
			COL_ADNA_POST_THRESHOLD,
			COL_CLIENT_NAME,
			COL_QUOTE_FETCH_COUNT,
			COL_DISCOUNT_AMOUNT,
			COL_PROMO_CODE,
			COL_QUOTE_URL,
			COL_LOYALTY_NUMBER,
			COL_REGISTRATION_DATE,
			COL_SCORE_NARRATIVE,
			COL_CURRENT_VEHICLE
	};

	/*
		WARNING: when changing this method, then make
		corresponding changes to onUpgrade method
		without fail!
	 */
	public static void onCreate(SQLiteDatabase db) {
		// New installs get this schema directly and never run onUpgrade, so any column added here
		// also needs a matching alter step in onUpgrade for existing installs.
		db.execSQL("create table " + TABLE_USER + "("
				+ COL_ID + " integer primary key autoincrement, "
				+ COL_FIRST_NAME + " text, "
				+ COL_SURNAME + " text, "
				+ COL_DOB + " integer, "
				+ COL_EMAIL + " text, "
				+ COL_VRM + " text, "
				+ COL_IS_ACTIVE + " integer default 0, "
				+ COL_IS_ANON_USER + " integer default 1, "
				+ COL_GENDER + " integer, "
				+ COL_POSTCODE + " text default '', "
				+ COL_REGION + " text default '', "
				+ COL_IS_POLICY_REGISTERED + " integer default 0, "
				+ COL_ADNA_POST_THRESHOLD + " integer default 0, "
				+ COL_CLIENT_NAME + " text, "
				+ COL_QUOTE_FETCH_COUNT + " integer not null default 0, "
				+ COL_DISCOUNT_AMOUNT + " integer, "
				+ COL_PROMO_CODE + " text, "
				+ COL_QUOTE_URL + " text, "
				+ COL_LOYALTY_NUMBER + " text, "
				+ COL_REGISTRATION_DATE + " integer, "
				+ COL_SCORE_NARRATIVE + " text, "
				+ COL_CURRENT_VEHICLE + " integer default -1"
				+ " );");
	}

	/**
	 * Each step checks only oldVersion, so steps run in order and build on each other. For
	 * example, a database at version 10 runs every step from the version 12 step onwards. These
	 * steps use literal column strings because later schema changes must not alter how an older
	 * table is upgraded.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {

		// WARNING: The column reference can be used for NEW tables and columns
		// Any existing tables and columns will use the "onCreate" strings without fail

		if (oldVersion < 7) {
			// add the column, using the string hard coded in onCreate as it stands in this version
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Updating table, adding COL_ACCESS_GUID column");
			// Column "p" is added here and later read in the version 40 migration, which copies it
			// out as the access guid.
			db.execSQL("alter table " + TABLE_USER + " add column " + "p" + " text default ''");
		}
		if (oldVersion < 12) {
			// add the column, using the string hard coded in onCreate as it stands in this version
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Updating table, adding COL_ADNA_POST_THRESHOLD column");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_ADNA_POST_THRESHOLD + " integer default 0");
		}
		if (oldVersion < 13) {
			// add the column, using the string hard coded in onCreate as it stands in this version
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Updating table, adding COL_CLIENT_NAME column");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_CLIENT_NAME + " text");
		}

		if (oldVersion < 14) {
			// add the column, using the string hard coded in onCreate as it stands in this version

			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Adding three columns.");

			// The "not null default 0" is required, because SQLite can only add a not-null column
			// when it has a non-null default for the rows already there.
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_QUOTE_FETCH_COUNT + " integer not null default 0");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_DISCOUNT_AMOUNT + " integer null");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_PROMO_CODE + " text null");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_QUOTE_URL + " text null");
		}

		if (oldVersion < 15) {
			// add the column, using the string hard coded in onCreate as it stands in this version

			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Adding one column.");

			db.execSQL("alter table " + TABLE_USER + " add column " + COL_LOYALTY_NUMBER + " text null");
		}

		if (oldVersion < 24) {
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Adding two column.");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_REGISTRATION_DATE + " integer null");
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_SCORE_NARRATIVE + " text null");
		}

		// The column check also repairs databases that are already at version 31 or later but lack
		// "aa". If only "z" or "ab" exists, the add for that column fails with a duplicate column
		// error.
		if (oldVersion < 31 || !DatabaseHelperVanguard.columnExistsInTable(db, TABLE_USER, "aa")) {
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Adding two column. ");
			// All three columns are not null with defaults, so existing rows get empty strings or
			// 0 instead of null.
			db.execSQL("alter table " + TABLE_USER + " add column " + "z" + " text not null default ''");
			db.execSQL("alter table " + TABLE_USER + " add column " + "aa" + " text not null default ''");
			db.execSQL("alter table " + TABLE_USER + " add column " + "ab" + " integer not null default 0");
		}

		if (oldVersion < 37) {
			ExternalLogger.i(context, "TableHelperUser.onUpgrade", "Adding one column. ");
			// This adds the column as text with default '', but onCreate declares it as an integer
			// with default -1. Upgraded and freshly created tables therefore differ in type and
			// default.
			db.execSQL("alter table " + TABLE_USER + " add column " + COL_CURRENT_VEHICLE + " text not null default ''");
		}

		// The auth columns are copied out of every row through VGDAuthData.set before the table is
		// rebuilt without them. Any error is only logged, and the rebuild below still runs and
		// discards those columns.
		if (oldVersion < 40) {
			Cursor cursor = null;
			try {
				// get all users
				cursor = db.rawQuery("select * from " + TABLE_USER, Empty.stringArray);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							VGDAuthData vgdAuthData = new VGDAuthData();
							// getColumnIndex returns -1 if a column is missing. The read then
							// throws, and the catch stops the copy for the remaining rows.
							vgdAuthData.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
							vgdAuthData.setUserToken(cursor.getString(cursor.getColumnIndex("b")));
							vgdAuthData.setPassword(cursor.getString(cursor.getColumnIndex("h")));
							vgdAuthData.setLogin(cursor.getString(cursor.getColumnIndex("n")));
							vgdAuthData.setAccessGuid(cursor.getString(cursor.getColumnIndex("p")));
							vgdAuthData.setAccessToken(cursor.getString(cursor.getColumnIndex("z")));
							vgdAuthData.setRefreshToken(cursor.getString(cursor.getColumnIndex("aa")));
							vgdAuthData.setTokenExpireDate(cursor.getLong(cursor.getColumnIndex("ab")));
							vgdAuthData.set(context);
							// move to the next
							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e) {
				ExternalLogger.e(context, "Error converting users: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// recreate the table without the auth columns, keeping the remaining data
			db.execSQL("ALTER TABLE " + TABLE_USER + " RENAME TO users_temp;");
			// create the new table
			onCreate(db);
			// insert the data
			StringBuilder insertStatement = new StringBuilder();
			// The column list and the SELECT list must stay in the same order, and every listed
			// column must exist in users_temp. The unlisted column "p" and the "z", "aa" and "ab"
			// columns are dropped here. Keeping _id preserves user ids that other tables refer to.
			insertStatement
					.append("INSERT INTO ")
					.append(TABLE_USER)
					.append(" (")
					.append(COL_ID).append(",")
					.append(COL_FIRST_NAME).append(",")
					.append(COL_SURNAME).append(",")
					.append(COL_DOB).append(",")
					.append(COL_EMAIL).append(",")
					.append(COL_VRM).append(",")
					.append(COL_IS_ACTIVE).append(",")
					.append(COL_IS_ANON_USER).append(",")
					.append(COL_GENDER).append(",")
					.append(COL_POSTCODE).append(",")
					.append(COL_REGION).append(",")
					.append(COL_IS_POLICY_REGISTERED).append(",")
					.append(COL_ADNA_POST_THRESHOLD).append(",")
					.append(COL_CLIENT_NAME).append(",")
					.append(COL_QUOTE_FETCH_COUNT).append(",")
					.append(COL_DISCOUNT_AMOUNT).append(",")
					.append(COL_PROMO_CODE).append(",")
					.append(COL_QUOTE_URL).append(",")
					.append(COL_LOYALTY_NUMBER).append(",")
					.append(COL_REGISTRATION_DATE).append(",")
					.append(COL_SCORE_NARRATIVE).append(",")
					.append(COL_CURRENT_VEHICLE)
					.append(") SELECT ")
					.append(COL_ID).append(",")
					.append(COL_FIRST_NAME).append(",")
					.append(COL_SURNAME).append(",")
					.append(COL_DOB).append(",")
					.append(COL_EMAIL).append(",")
					.append(COL_VRM).append(",")
					.append(COL_IS_ACTIVE).append(",")
					.append(COL_IS_ANON_USER).append(",")
					.append(COL_GENDER).append(",")
					.append(COL_POSTCODE).append(",")
					.append(COL_REGION).append(",")
					.append(COL_IS_POLICY_REGISTERED).append(",")
					.append(COL_ADNA_POST_THRESHOLD).append(",")
					.append(COL_CLIENT_NAME).append(",")
					.append(COL_QUOTE_FETCH_COUNT).append(",")
					.append(COL_DISCOUNT_AMOUNT).append(",")
					.append(COL_PROMO_CODE).append(",")
					.append(COL_QUOTE_URL).append(",")
					.append(COL_LOYALTY_NUMBER).append(",")
					.append(COL_REGISTRATION_DATE).append(",")
					.append(COL_SCORE_NARRATIVE).append(",")
					.append(COL_CURRENT_VEHICLE)
					.append(" FROM users_temp;");
			// This runs after onCreate, so the new table's own defaults are not applied here.
			// Copied values, including nulls and the text current-vehicle values, keep whatever
			// the old table held.
			db.execSQL(insertStatement.toString());
			// drop the old table
			db.execSQL("DROP TABLE users_temp;");
		}
	}
}

package com.talvaria.android.vanguard.sqlite;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Manages the Quotes table in the database
 * <p>
 * <p>Column Definitions:</p>
 * <ul>
 * <li><b>{@link #COL_QUOTE_ID} "_id"</b> the quote id</li>
 * <li><b>{@link #COL_POLICY_NUMBER} "a"</b> the policy number associated with the quote</li>
 * <li><b>{@link #COL_ANNUAL_AMOUNT} "b"</b> the premium amount annually</li>
 * <li><b>{@link #COL_MONTHLY_AMOUNT} "c"</b> the premium amount monthly, without any discount</li>
 * <li><b>{@link #COL_POLICY_DATE} "d"</b> the date on quote page, usually today's date</li>
 * <li><b>{@link #COL_QUOTE_USER_ID} "e"</b> the user to which this quote is associated</li>
 * <li><b>{@link #COL_QUOTE_DISCOUNT_AMOUNT} "f"</b> the amount of discount </li>
 * </ul>
 * </p>
 */
class TableHelperQuote {

    /**
     * Package-private class with private names, so this table is reached only from within this
     * package.
     */
    private static final String TABLE_QUOTE = "q";

    private static final String COL_QUOTE_ID = "_id";
    private static final String COL_POLICY_NUMBER = "a";
    private static final String COL_ANNUAL_AMOUNT = "b";
    private static final String COL_MONTHLY_AMOUNT = "c";
    private static final String COL_POLICY_DATE = "d";
    private static final String COL_QUOTE_USER_ID = "e";
    private static final String COL_QUOTE_DISCOUNT_AMOUNT = "f";

    public static final String[] AVAILABLE_COLUMNS = {
            COL_QUOTE_ID,
            COL_POLICY_NUMBER,
            COL_ANNUAL_AMOUNT,
            COL_MONTHLY_AMOUNT,
            COL_POLICY_DATE,
            COL_QUOTE_USER_ID,
            COL_QUOTE_DISCOUNT_AMOUNT
    };

    /*
        WARNING: when changing this method, then make
        corresponding changes to onUpgrade method
        without fail!
     */
    public static void onCreate(SQLiteDatabase db) {
        // Every column is not null and none has a default, so every insert must supply all six
        // non-id values or SQLite rejects the row. The _id is autoincrement, so ids of deleted
        // quotes are never reused.
        db.execSQL("create table " + TABLE_QUOTE + "("
                + COL_QUOTE_ID + " integer primary key autoincrement, "
                + COL_POLICY_NUMBER + " text not null, "
                + COL_ANNUAL_AMOUNT + " integer not null, "
                + COL_MONTHLY_AMOUNT + " integer not null, "
                + COL_POLICY_DATE + " text not null, "
                + COL_QUOTE_USER_ID + " integer not null ,"
                + COL_QUOTE_DISCOUNT_AMOUNT + " integer not null"
                + " );");
    }

    /**
     * This upgrade does nothing, so any change to onCreate here reaches only new installs unless a
     * matching alter step is added.
     */
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // WARNING: The column reference can be used for NEW tables and columns
        // Any existing tables and columns will use the "onCreate" strings without fail
    }

}

package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import net.sqlcipher.database.SQLiteDatabase;

class SchemaUtils {

    /**
     * Checks the table info for the given column.
     * @param context app context
     * @param db database
     * @param which table name
     * @param columnToCheck  the column to  checked for
     * @return true if the table has the column
     */
    synchronized static boolean hasColumn(Context context, SQLiteDatabase db, String which, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Returns one row per column, and no rows for an unknown table, which then yields
            // false.
            cursor = db.rawQuery("PRAGMA table_info(" + which + ");", Empty.stringArray);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String currentColumn = cursor.getString(cursor.getColumnIndex("name"));

                        String dbgComparingMessage = "Comparing " + columnToCheck + " and " + currentColumn;

                        // equals makes this an exact, case-sensitive match.
                        if ( columnToCheck.equals(currentColumn)) {
                            dbgComparingMessage = "Comparing " + columnToCheck + " and " + currentColumn + " match";
                            // The finally block still closes the cursor on this early return.
                            return true;
                        }
                        dbgComparingMessage = "Comparing " + columnToCheck + " and " + currentColumn + " no match";
                        cursor.moveToNext();
                    }

                }
            }
        } catch (Exception ex) {
            ExternalLogger.ex(context, "hasColumn", ex);
            // Rethrows after logging, so callers see a failure instead of false.
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    synchronized static void addColumn(SQLiteDatabase db, String tableName, String columnName, String dataTpe) {
        // Adding a column that already exists makes SQLite fail, so check with hasColumn first.
        db.execSQL("alter table " + tableName + " add column " + columnName + " " + dataTpe);
    }
}

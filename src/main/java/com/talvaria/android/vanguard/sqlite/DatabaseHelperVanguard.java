/*
 * Opens the app's single SQLCipher database and builds or upgrades its schema table by table.
 * getInstance creates one shared helper on first use, loading the native libraries first, and the
 * no-argument get*Database overloads supply the fixed passphrase. onCreate runs onUpgrade from
 * version 0. onUpgrade checks each table in sqlite_master: it creates a missing table with its
 * helper's onCreate and otherwise calls the helper's upgrade step with the old and new versions.
 */
package com.talvaria.android.vanguard.sqlite;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The one open helper of the program's database: every provider and table helper gets its handle
 * from getInstance, and onCreate/onUpgrade hand on to the table helpers.
 */
public class DatabaseHelperVanguard extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vanguard.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, with the stored version as
     * oldVersion, on the next open.
     */
    private static final int DATABASE_VERSION = 41;

    /**
     * No key is supplied anywhere, so the database is opened with SQLCipher's empty passphrase,
     * which leaves the file unencrypted.
     */
    private static final String PASSPHRASE = "";

    /**
     * Set only inside the synchronized getInstance, so all callers share this one helper.
     */
    private static DatabaseHelperVanguard instance;

    private final Context context;

    /**
     * Private so that getInstance is the only way in, which ensures the libraries are loaded
     * before any database is opened through a helper.
     */
    private DatabaseHelperVanguard(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Loads the SQLCipher libraries before the first open, since providers are created in no fixed
     * order and only one of them loads them itself.
     */
    public static synchronized DatabaseHelperVanguard getInstance(Context context) {
        if (instance == null) {
            SQLiteDatabase.loadLibs(context);
            // The application context is kept rather than the caller's, so a helper held in a
            // static field does not keep an activity alive.
            instance = new DatabaseHelperVanguard(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * These overloads pass PASSPHRASE, so callers such as ContentProviderVanguard open the
     * database without handling a key.
     */
    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(PASSPHRASE);
    }

    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(PASSPHRASE);
    }

    /**
     * A new database has none of the tables, so the upgrade creates every one of them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Version 0 is below every real version, and since no table exists yet, each check in
        // onUpgrade takes its create branch.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    /**
     * The helpers' upgrade steps alter tables they expect to exist, so a table that an older
     * database lacks is created at the current version instead of being upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table is checked on its own, so a database where only some tables exist gets the
        // missing ones created and the others upgraded.
        if (!tableExists(db, "r")) SettingsTableHelper.createSettingsTable(context, db);
        else SettingsTableHelper.upgradeTable(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperDevices.TABLE_DEVICES)) TableHelperDevices.onCreate(context, db);
        else TableHelperDevices.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperAutostartTimes.TABLE_AUTOSTART_TIMERS)) TableHelperAutostartTimes.onCreate(context, db);
        else TableHelperAutostartTimes.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperBadges.TABLE_BADGES)) TableHelperBadges.onCreate(db);
        else TableHelperBadges.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperCountries.TABLE_COUNTRIES)) TableHelperCountries.onCreate(db);
        else TableHelperCountries.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperEvents.TABLE_EVENTS)) TableHelperEvents.onCreate(db);
        else TableHelperEvents.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperFeedback.TABLE_FEEDBACK)) TableHelperFeedback.onCreate(db);
        else TableHelperFeedback.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperInvalidJourneys.TABLE_INVALID_JOURNEYS)) TableHelperInvalidJourneys.onCreate(db);
        else TableHelperInvalidJourneys.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperJourneys.TABLE_JOURNEYS)) TableHelperJourneys.onCreate(db);
        else TableHelperJourneys.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperLeagueFriends.TABLE_FRIENDS)) TableHelperLeagueFriends.onCreate(db);
        else TableHelperLeagueFriends.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperLeagueRequests.TABLE_REQUESTS)) TableHelperLeagueRequests.onCreate(db);
        else TableHelperLeagueRequests.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperLeagueUser.TABLE_LEAGUE_USER)) TableHelperLeagueUser.onCreate(db);
        else TableHelperLeagueUser.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperLeagues.TABLE_LEAGUES)) TableHelperLeagues.onCreate(db);
        else TableHelperLeagues.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperMessageQueue.TABLE_NAME)) TableHelperMessageQueue.onCreate(db);
        else TableHelperMessageQueue.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperMetrics.TABLE_METRICS)) TableHelperMetrics.onCreate(db);
        else TableHelperMetrics.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperNewsFeed.TABLE_NEWS_FEED)) TableHelperNewsFeed.onCreate(db);
        else TableHelperNewsFeed.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperPeripheralDevice.TABLE_PERIPHERAL_DEVICE)) TableHelperPeripheralDevice.onCreate(db);
        else TableHelperPeripheralDevice.onUpgrade(context, db, oldVersion, newVersion);
        // The phone activity table has only a create branch; an existing one is left as it is on
        // upgrade.
        if (!tableExists(db, TableHelperPhoneActivity.TABLE_PHONE_ACTIVITY)) TableHelperPhoneActivity.onCreate(db);
        if (!tableExists(db, TableHelperPolicy.TABLE_POLICY)) TableHelperPolicy.onCreate(db);
        else TableHelperPolicy.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperPolicyNamedDriver.TABLE_POLICY_NAMED_DRIVER)) TableHelperPolicyNamedDriver.onCreate(db);
        else TableHelperPolicyNamedDriver.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperPolicyVehicle.TABLE_POLICY_VEHICLE)) TableHelperPolicyVehicle.onCreate(db);
        else TableHelperPolicyVehicle.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, "q")) TableHelperQuote.onCreate(db);
        else TableHelperQuote.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, TableHelperStats.TABLE_STATS)) TableHelperStats.onCreate(db);
        else TableHelperStats.onUpgrade(context, db, oldVersion, newVersion);
        // Like phone activity, the sub-scores table is created when missing and otherwise not
        // touched.
        if (!tableExists(db, TableHelperSubScores.TABLE_SUB_SCORES)) TableHelperSubScores.onCreate(db);
        if (!tableExists(db, TableHelperUser.TABLE_USER)) TableHelperUser.onCreate(db);
        else TableHelperUser.onUpgrade(context, db, oldVersion, newVersion);
        if (!tableExists(db, "ve")) TableHelperVehicle.onCreate(db);
        else TableHelperVehicle.onUpgrade(context, db, oldVersion, newVersion);
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        // The name is bound as a parameter, and the match on type 'table' excludes indexes and
        // views of the same name.
        return hasRow(db.rawQuery("select 1 from sqlite_master where type = 'table' and name = ?", new String[]{tableName}));
    }

    public static boolean columnExistsInTable(SQLiteDatabase db, String tableName, String columnName) {
        return hasRow(db.rawQuery("select 1 from pragma_table_info(?) where name = ?", new String[]{tableName, columnName}));
    }

    private static boolean hasRow(Cursor cursor) {
        try {
            // moveToFirst is false on an empty result; the finally closes the cursor whether it
            // returns or throws.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}

/*
 * Stand-in for net.sqlcipher.SQLException of android-database-sqlcipher 4.5.3, whose JNI library
 * loads only on Android. The stand-in database throws it where the platform's SQLite fails inside
 * insertWithOnConflict and updateWithOnConflict, the calls whose failures SettingsTableHelper catches.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}

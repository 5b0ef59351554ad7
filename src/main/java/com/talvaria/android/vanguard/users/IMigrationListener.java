/*
 * Callbacks that tell an outside listener whether session migration succeeded or failed.
 */
package com.talvaria.android.vanguard.users;

public interface IMigrationListener {
    public void onMigrationSuccess();

    public void onMigrationFail();
}

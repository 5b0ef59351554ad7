/*
 * Clears a user's local data on deactivation by deleting rows tied to the user ID through
 * content-provider URIs for leagues, news feed, policies, the user record and invalid journeys. It
 * then stops the detectors and sends a local broadcast announcing the deactivation.
 */
package com.talvaria.android.vanguard.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.sqlite.ProviderInvalidJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderLeagues;
import com.talvaria.android.vanguard.sqlite.ProviderNewsFeed;
import com.talvaria.android.vanguard.sqlite.ProviderPolicies;
import com.talvaria.android.vanguard.sqlite.ProviderUser;
import com.talvaria.android.wunelliutilities.ExternalLogger;

class UserDeactivator {
    public static void deactivateUser(Context context, int userID) {
        ExternalLogger.w(context, String.format("User %1$s is being de-activated", userID));

        // The league and news-feed deletions are skipped when their URI is null, while the other
        // three run unconditionally. Each where clause concatenates the int ID, so user 42 gives
        // "g = 42".
        if (ProviderLeagues.getLeaguesDelete(context) != null) {
            String whereClause = "g = " + userID;
            context.getContentResolver().delete(ProviderLeagues.getLeaguesDelete(context), whereClause, null);
        }

        if (ProviderNewsFeed.getUriDeleteItems(context) != null) {
            //delete news feed items
            String whereClause = "j = " + userID;
            context.getContentResolver().delete(ProviderNewsFeed.getUriDeleteItems(context), whereClause, null);
        }

        //delete policies
        String where = "p = " + userID;
        context.getContentResolver().delete(ProviderPolicies.getDeletePoliciesForUser(context), where, null);

        //delete user
        where = "_id = " + userID;
        context.getContentResolver().delete(ProviderUser.getUriDeleteForUser(context), where, null);

        where = "n = " + userID;
        context.getContentResolver().delete(ProviderInvalidJourneys.getInvalidJourneysDelete(context), where, null);

        // Detectors are stopped only after the data is removed, then the broadcast reaches
        // receivers registered in this process.
        AutoStartUtils.stopDetectors(context);

        Intent intent = new Intent("com.talvaria.android.vanguard.user_deactivated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Turns a result code and message pair into a Bundle under the same two keys the receiver-based
 * user tasks write.
 */
package com.talvaria.android.vanguard.users;

import android.os.Bundle;
import android.util.Pair;

abstract class BaseUserTask {

    Bundle toResultBundle(Pair<Integer, String> results) {

        // Add status to bundle
        //
        Bundle bundle = new Bundle();
        bundle.putInt("result_type_key", results.first);
        bundle.putString("result_message_key",
                results.second);
        return bundle;
    }
}

/*
 * Contract for handling one push action: it receives the context and the raw key-value payload.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import java.util.Map;

interface ActionHandler {
    void handleAction(Context context, Map<String, String> data);
}

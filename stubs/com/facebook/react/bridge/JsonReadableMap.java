// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a
// ReadableMap over a JS object given as JSON. A missing key or a value of another type throws, as
// the host does; a JSON null reads as a null string.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonReadableMap implements ReadableMap {

    private final JSONObject mObject;

    public JsonReadableMap(JSONObject object) {
        mObject = object;
    }

    @Override
    public boolean hasKey(String name) {
        return mObject.has(name);
    }

    @Override
    public String getString(String name) {
        try {
            return mObject.isNull(name) ? null : (String) mObject.get(name);
        } catch (JSONException | ClassCastException e) {
            throw new IllegalArgumentException("No string value for key " + name, e);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return (Boolean) mObject.get(name);
        } catch (JSONException | ClassCastException e) {
            throw new IllegalArgumentException("No boolean value for key " + name, e);
        }
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mObject.keys();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}

/*
 * Stores each value under its key as the text String.valueOf gives, so true becomes "true" and 42
 * "42"; a repeated key replaces the earlier value.
 */
package com.talvaria.android.wunelliutilities;

import java.util.HashMap;

/**
 * A map of display names to values written as text.
 */
public class StringMap extends HashMap<String, String> {

    public void add(String key, String value) {
        put(key, value);
    }

    public void add(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void add(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        put(key, String.valueOf(value));
    }
}

/*
 * Holds a header name and its value; both are final, set only by the constructor and read back
 * through the getters.
 */
package com.talvaria.android.vanguard.utils;

/**
 * One HTTP header: name and value.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

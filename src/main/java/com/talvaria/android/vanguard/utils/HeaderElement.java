package com.talvaria.android.vanguard.utils;

/**
 * An element of a header value; only its empty array (Empty.headerElementArray) is used.
 */
public class HeaderElement {
}

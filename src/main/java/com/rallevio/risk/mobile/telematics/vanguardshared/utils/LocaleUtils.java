/*
 * Gives one place to read the JVM's default locale.
 */
package com.rallevio.risk.mobile.telematics.vanguardshared.utils;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The device's current locale.
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }
}

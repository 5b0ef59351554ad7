package com.talvaria.android.wunelliutilities;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding helpers that return either a double or the text of a whole number.
 */
public class MathUtils {

    /**
     * Rounds half up to the given number of decimal places, so 2.345 with 2 gives 2.35.
     */
    public static double RoundDouble(double value, int places) {
        // Double.toString gives "2.345", not the binary 2.34499…, so HALF_UP gives 2.35 where new
        // BigDecimal(value) would give 2.34.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds to a whole number, so 12.5 gives "13".
     */
    public static String RoundDouble(double value) {
        // Math.round rounds halves upward, so -2.5 gives "-2".
        return String.valueOf(Math.round(value));
    }

    /**
     * Values at or above the threshold are shown whole, smaller ones with the given decimal
     * places: with 100 and 1, 152.34 gives "152" and 2.46 gives "2.5".
     */
    public static String RoundDoubleThreshold(double value, int threshold, int places) {
        return value >= threshold ? RoundDouble(value) : String.valueOf(RoundDouble(value, places));
    }
}

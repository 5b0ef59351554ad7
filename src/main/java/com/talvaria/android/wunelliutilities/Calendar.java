package com.talvaria.android.wunelliutilities;

/**
 * The program's clock: every "now" in the SDK is read through Calendar.INSTANCE.currentTime().
 */
public class Calendar {

    public static final Calendar INSTANCE = new Calendar();

    private Calendar() {
    }

    /**
     * @return the current time in epoch milliseconds
     */
    public long currentTime() {
        // Wall-clock time, so it jumps when the device clock is changed.
        return System.currentTimeMillis();
    }
}

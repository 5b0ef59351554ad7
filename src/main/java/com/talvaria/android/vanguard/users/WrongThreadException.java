package com.talvaria.android.vanguard.users;

/**
 * Thrown when a blocking network operation is started on the main thread.
 */
public class WrongThreadException extends Exception {
}

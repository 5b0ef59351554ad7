package com.talvaria.android.vanguard.webservicepojo;

/**
 * The sync reply has the shape of the login reply: user details and stats.
 */
public class SyncUserResponse extends LoginUserResponse {
}

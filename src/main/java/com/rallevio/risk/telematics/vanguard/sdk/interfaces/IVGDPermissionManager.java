package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

/**
 * Lists the device permissions that still have to be requested.
 */
public interface IVGDPermissionManager {

    /**
     * Each entry is one permission string still to be requested.
     */
    String[] getRequiredPermissions();
}

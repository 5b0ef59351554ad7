package com.rallevio.risk.telematics.vanguard.sdk.enums;

/**
 * The kinds of permission the SDK describes, one for each PermissionDescription.
 */
public enum VGDPermissionType {

    /**
     * Each constant pairs with one PermissionDescription, so the two are added together.
     */
    BATTERY,
    BLUETOOTH,
    CAMERA,
    CONTACTS,
    PHONE,
    LOCATION,
    BACKGROUND_LOCATION,
    NOTIFICATIONS,
    MOTION,
    BACKGROUND
}

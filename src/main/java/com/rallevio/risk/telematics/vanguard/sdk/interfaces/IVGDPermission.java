package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import android.app.Activity;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDPermissionType;

/**
 * One permission the SDK depends on: whether it is granted and enabled, and how to ask for it.
 */
public interface IVGDPermission {

    void askPermission(Activity activity);

    VGDPermissionType getPermissionType();

    boolean hasPermission();

    boolean isRequiredForRecording();

    /**
     * A permission can be granted yet not enabled. enable may open a system screen from the
     * activity, as BackgroundPermission does.
     */
    boolean enable(Activity activity);

    boolean isEnabled();
}

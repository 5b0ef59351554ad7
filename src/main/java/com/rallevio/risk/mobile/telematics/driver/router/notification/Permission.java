package com.rallevio.risk.mobile.telematics.driver.router.notification;

import com.rallevio.risk.mobile.telematics.driver.router.NotificationRouter;

// Handles the notification action by routing to the permissions screen.
// See ReactNativeVanguardSdkModule.PERMISSION_CLASS
public class Permission extends NotificationRouter {
    /**
     * The route name must match a screen name registered in JavaScript.
     */
    public Permission() { super("permissionsHome"); }
}

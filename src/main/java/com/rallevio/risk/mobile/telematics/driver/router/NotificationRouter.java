/*
 * Base for activities that only forward a route. Each subclass passes a route name, and onCreate
 * hands it to RouterHelper.sendEvent with the application context, then finishes at once without
 * showing any screen.
 */
package com.rallevio.risk.mobile.telematics.driver.router;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public abstract class NotificationRouter extends ReactActivity {

    private String mRouteName;

    public NotificationRouter(String routeName) {
        super();
        mRouteName = routeName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RouterHelper.sendEvent(getApplicationContext(), mRouteName);
        finish();
    }
}

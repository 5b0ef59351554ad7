package com.rallevio.risk.mobile.telematics.driver.router;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hands a route name from a notification action to JavaScript, which shows the screen of that
 * name.
 */
public class RouterHelper {

    /**
     * Emits the device event named by the route, with no data. The router is a ReactActivity, so
     * the React context exists by the time it calls this.
     */
    public static void sendEvent(Context context, String routeName) {
        // The application context must be the ReactApplication, and a React context must already
        // exist; a null current context fails here.
        ReactContext reactContext = ((ReactApplication) context.getApplicationContext())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // JavaScript listens with the route name as the event name, and the payload is always
        // null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(routeName, null);
    }
}

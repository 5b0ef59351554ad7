// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): the
// host's React context, the one that its packages' native modules are created with.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context,
                                   DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter) {
        super(context, deviceEventEmitter);
    }
}

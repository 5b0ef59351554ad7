// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): holds
// the JS module through which native code emits device events to JS.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}

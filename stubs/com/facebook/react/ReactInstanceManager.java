// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): creates
// the React context and the packages' native modules once, and hands the host activity's
// resume/pause/destroy on to the context. The JS side here is whoever sets the event emitter.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;
    private DeviceEventManagerModule.RCTDeviceEventEmitter mDeviceEventEmitter;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    /** The JS side's listener for device events; events emitted while none is set are dropped. */
    public void setDeviceEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        mDeviceEventEmitter = emitter;
    }

    synchronized void createReactContextIfNeeded() {
        if (mCurrentReactContext != null) return;
        mCurrentReactContext = new ReactApplicationContext(mApplicationContext,
                new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                    @Override
                    public void emit(String eventName, Object data) {
                        if (mDeviceEventEmitter != null) mDeviceEventEmitter.emit(eventName, data);
                    }
                });
        for (ReactPackage reactPackage : mPackages) {
            mNativeModules.addAll(reactPackage.createNativeModules(mCurrentReactContext));
        }
    }

    void onHostResume(Activity activity) {
        // This throws until a context exists; real React Native holds the state and applies it
        // once the context is created.
        mCurrentReactContext.onHostResume(activity);
    }

    void onHostPause() {
        mCurrentReactContext.onHostPause();
    }

    void onHostDestroy(Activity activity) {
        mCurrentReactContext.onHostDestroy(activity);
    }
}

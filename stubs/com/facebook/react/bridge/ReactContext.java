// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a
// React context over the application context. It knows the current activity, tells its
// LifecycleEventListeners of the activity's resume, pause and destroy, and hands device events on
// to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {

    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mDeviceEventEmitter;
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context context,
                        DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter) {
        super(context.getApplicationContext());
        mDeviceEventEmitter = deviceEventEmitter;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    /** The only JS module that this app calls is the device event emitter. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Unlike React Native, which gives a proxy for any JS module interface, this stub throws
        // for all but the device event emitter.
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(mDeviceEventEmitter);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (getCurrentActivity() == activity) {
            mCurrentActivity = null;
        }
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}

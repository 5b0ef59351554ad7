// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a plain
// Activity that creates the host's React context on create and hands resume, pause and destroy on
// to the context's LifecycleEventListeners. No JS engine runs, so the component is not rendered.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivity extends Activity {

    /** The JS component this activity shows; null for activities that render none. */
    protected String getMainComponentName() {
        return null;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context exists once this returns; real React Native creates it on a background
        // thread.
        getReactInstanceManager().createReactContextIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy(this);
    }
}

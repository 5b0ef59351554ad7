// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): told
// when the host activity resumes, pauses and is destroyed.
package com.facebook.react.bridge;

public interface LifecycleEventListener {

    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}

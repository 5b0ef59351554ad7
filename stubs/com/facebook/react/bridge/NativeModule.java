// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a
// native module, known to JS by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}

// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): the
// Application side of the host, as this app's code uses it.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}

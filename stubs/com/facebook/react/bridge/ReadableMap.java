// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a JS
// object handed to a module method.
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    String getString(String name);

    boolean getBoolean(String name);

    ReadableMapKeySetIterator keySetIterator();
}

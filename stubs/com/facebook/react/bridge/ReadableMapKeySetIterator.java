// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): walks
// the keys of a ReadableMap.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}

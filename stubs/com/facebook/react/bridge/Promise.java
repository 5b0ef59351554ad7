// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): the
// answer of a JS call to a module method, settled once by resolve or reject.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}

// Stand-in for React Native (the app's host; its engine's native libraries load on no JVM): a
// native view that a package offers to JS. This app's packages offer none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}

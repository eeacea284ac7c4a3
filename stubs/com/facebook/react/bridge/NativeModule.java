// Stand-in for React Native's NativeModule (the React Native host can't run here): JavaScript
// reaches a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}

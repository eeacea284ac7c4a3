// Stand-in for React Native's JavaScriptModule (the React Native host can't run here): an interface
// whose calls go to JavaScript.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}

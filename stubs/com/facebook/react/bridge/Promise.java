// Stand-in for React Native's Promise (the React Native host can't run here): settles the promise
// that JavaScript waits on.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}

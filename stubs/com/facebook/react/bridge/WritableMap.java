// Stand-in for React Native's WritableMap (the React Native host can't run here): a map that
// becomes a JavaScript object.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableMap extends LinkedHashMap<String, Object> {

    public void putString(String key, String value) {
        put(key, value);
    }
}

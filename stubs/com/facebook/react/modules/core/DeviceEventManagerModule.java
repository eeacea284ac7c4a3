// Stand-in for React Native's DeviceEventManagerModule (the React Native host can't run here):
// RCTDeviceEventEmitter is the JavaScript side that receives device events.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}

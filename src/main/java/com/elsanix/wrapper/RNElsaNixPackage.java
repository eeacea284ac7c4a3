package com.elsanix.wrapper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class RNElsaNixPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The React Native host takes the module from here.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNElsaNix(reactContext));
        return modules;
    }
}

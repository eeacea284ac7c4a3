package com.elsanix.wrapper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import saltoconnect.SaltoConnectServer;

/**
 * Plays the React Native app's part: registers the package, listens to the module's events and
 * calls its methods as JavaScript would, printing each promise's result and each event.
 * Run it with: mvn -B test -Dtest=RNElsaNixExample
 */
@RunWith(RobolectricTestRunner.class)
public class RNElsaNixExample {

    private static Promise printing(String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(call + " rejected: " + code + " " + message);
            }
        };
    }

    @Test
    public void run() throws Exception {
        String accessToken = "example-token";
        SaltoConnectServer server = new SaltoConnectServer(accessToken);
        System.setProperty("SALTO_BASE_URL", server.getBaseUrl());

        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (channel, data) -> System.out.println("event on " + channel + ": " + data));
        RNElsaNix module = (RNElsaNix) new RNElsaNixPackage().createNativeModules(context).get(0);

        String type = new String("PERSONAL");
        module.hasMobileKey(type, printing("hasMobileKey"));
        module.getOrFetchMobileKey(accessToken, "access-1", type, printing("getOrFetchMobileKey"));
        module.hasMobileKey(type, printing("hasMobileKey"));
        module.getPublicKey("door-1", printing("getPublicKey"));
        module.openDoor("door-1", "access-1", accessToken, type, printing("openDoor"));
        module.clearMobileKey(type, printing("clearMobileKey"));
        module.hasMobileKey(type, printing("hasMobileKey"));

        server.stop();
    }
}

// Stand-in for the Clay SDK (it drives a door lock over Bluetooth, a device that can't be had here):
// each device gets an EC key pair the first time it is set up, and its lock is in range and opens
// with whatever key it is sent, unless a test has called answerNextWithError.
package com.elririx.claysdk.api;

import android.content.Context;

import com.elririx.claysdk.api.error.ClayException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ClaySDK implements IClaySDK {

    private static final Map<String, KeyPair> DEVICE_KEYS = new HashMap<>();
    private static Integer nextErrorCode;

    private final String deviceId;
    private final KeyPair keyPair;

    private ClaySDK(String deviceId, KeyPair keyPair) {
        this.deviceId = deviceId;
        this.keyPair = keyPair;
    }

    public static synchronized IClaySDK init(Context context, String sdkPublicKey, String deviceId) throws ClayException {
        if (deviceId == null) throw new ClayException(404, "No device");
        KeyPair keyPair = DEVICE_KEYS.get(deviceId);
        if (keyPair == null) {
            try {
                keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new ClayException(500, e.getMessage());
            }
            DEVICE_KEYS.put(deviceId, keyPair);
        }
        return new ClaySDK(deviceId, keyPair);
    }

    /** For tests: the lock answers the next key it is sent with this error code. */
    public static synchronized void answerNextWithError(int errorCode) {
        nextErrorCode = errorCode;
    }

    @Override
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    @Override
    public void sendDigitalKey(String mkey, IDigitalKeyCallback callback) {
        Integer errorCode;
        synchronized (ClaySDK.class) {
            errorCode = nextErrorCode;
            nextErrorCode = null;
        }
        callback.onLockFound();
        if (errorCode != null) {
            callback.onFailure(new ClayException(errorCode, "Lock " + deviceId + " answered " + errorCode));
        } else {
            callback.onSuccess(new ClayResult(), deviceId + " opened by " + mkey);
        }
    }
}

/*
 * React Native module, registered as "RNElsaNix", that keeps one mobile key per type in encrypted
 * shared preferences and hands it to ClaySDK to open a lock. getMobileKey joins the pieces: it
 * reads the stored key first and, only if none is stored, fetches it over HTTP with a bearer token
 * and caches it. openDoor checks its inputs, initialises the SDK, obtains the key and sends it.
 * Results reach JavaScript twice: a Promise is settled, and an event carrying an eventName field
 * is emitted on the "openDoorEvent" channel.
 */
package com.elsanix.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.elririx.claysdk.api.ClayResult;
import com.elririx.claysdk.api.ClaySDK;
import com.elririx.claysdk.api.IClaySDK;
import com.elririx.claysdk.api.IDigitalKeyCallback;
import com.elririx.claysdk.api.error.ClayException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RNElsaNix extends ReactContextBaseJavaModule {

    /**
     * Shared by preference access, SDK initialisation and event emission, so every call uses the
     * context given at construction.
     */
    private ReactApplicationContext mContext;

    /**
     * Read from a system property once per module instance, falling back to the built-in default;
     * only the mkey request URL uses it.
     */
    private String SALTO_BASE_URL = System.getProperty("SALTO_BASE_URL", "https://connect.my-clay.com/v1.1");
    private static final String SHARED = "lgp";
    /**
     * Prefix for stored entries: type "WORK" is stored under "mKeyWORK", and a null type under
     * plain "mKey".
     */
    private static final String STORAGEKEY = "mKey";

    /**
     * Single channel that JavaScript listens on; the names below travel as the payload's
     * eventName, not as separate channels.
     */
    private String openDoorEventName = "openDoorEvent";
    private String openDoorEventFound = "openDoorEventFound";
    private String openDoorEventSuccess = "openDoorEventSuccess";
    private String openDoorEventFailed = "openDoorEventFailed";
    private String openDoorEventTimeout = "openDoorEventTimeout";
    private String openDoorEventAlreadyRunning = "openDoorEventAlreadyRunning";


    public RNElsaNix(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Each call fetches or creates the AES-256-GCM master key alias in the Android keystore and
     * reopens the "lgp" file, with names encrypted by AES256-SIV and values by AES256-GCM.
     * Keystore or file errors surface as the checked exceptions that callers turn into rejections.
     */
    private SharedPreferences getSharedPref(Context context) throws GeneralSecurityException, IOException {
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

        return EncryptedSharedPreferences.create(
                SHARED,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * A missing entry yields "", not null, so callers test for emptiness to mean "no key".
     */
    private String getMobileKeyFromStorage(String type) throws GeneralSecurityException, IOException {
        String key = type == null ? "" : type;
        SharedPreferences sharedPrefs = getSharedPref(mContext);
        return sharedPrefs.getString(STORAGEKEY + key, "");
    }

    /**
     * apply() writes in the background, so the method returns true before the value reaches disk;
     * failures only show up as exceptions from opening the preferences.
     */
    private Boolean setMobileKeyToStorage(String mobileKey, String type) throws GeneralSecurityException, IOException {
        String key = type == null ? "" : type;
        SharedPreferences sharedPrefs = getSharedPref(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(STORAGEKEY + key, mobileKey);
        editor.apply();
        return true;
    }

    /**
     * A null type maps to the default "mKey" slot, matching getMobileKeyFromStorage.
     */
    private String getMobileKey(String accessToken, String accessId, String type) throws GeneralSecurityException, IOException {
        String typeKey = type == null || type == "PERSONAL" ? "" : type;

        String key = getMobileKeyFromStorage(typeKey);
        // A stored non-empty key is returned without any network call; a key cleared to "" counts
        // as absent.
        if (key != null && !key.isEmpty()) return key;

        // Without a non-empty accessId and a token, there is nothing to fetch and the result is
        // null.
        if (accessId != null && !accessId.isEmpty() && accessToken != null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", "Bearer " + accessToken)
                    .url(SALTO_BASE_URL + "/me/devices/" + accessId + "/mkey")
                    .build();

            try {
                // Runs the request synchronously on the calling thread, instrumented through
                // Firebase Performance.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                String jsonResponse = response.body().string();

                Gson g = new Gson();
                MKey mKey = g.fromJson(jsonResponse, MKey.class);
                // Cached under the same typeKey before returning, so later calls skip the network.
                setMobileKeyToStorage(mKey.mkey_data, typeKey);

                return mKey.mkey_data;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    @ReactMethod
    public void getOrFetchMobileKey(String accessToken, String accessId, String type, final Promise promise) throws ClayException, GeneralSecurityException, IOException {
        // The promise resolves whether a key was found or fetched. A storage failure rejects.
        try {
            // Resolves true when a key was stored or fetched and false otherwise; only errors from
            // opening storage before the fetch reject.
            promise.resolve(getMobileKey(accessToken, accessId, type) != null);
        } catch (GeneralSecurityException | IOException e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getPublicKey(String deviceId, final Promise promise) throws ClayException {
        try {
            // The SDK is initialised afresh for each request with the given deviceId; any
            // exception, including from the SDK, rejects the promise.
            IClaySDK claySDK = ClaySDK.init(
                    mContext,
                    "CLAY_SDK_PUBLIC_KEY_PLACEHOLDER",
                    deviceId
            );
            String publicKey = claySDK.getPublicKey();
            promise.resolve(publicKey);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void hasMobileKey(String type, final Promise promise) throws GeneralSecurityException, IOException {
        try {
            // Checks local storage only and never fetches.
            String mKey = getMobileKeyFromStorage(type);
            promise.resolve(mKey != null && !mKey.isEmpty());
        } catch (GeneralSecurityException | IOException e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void clearMobileKey(String type, final Promise promise) throws ClayException, GeneralSecurityException, IOException {
        try {
            // Clearing stores "" rather than removing the entry; every reader treats empty as
            // absent.
            setMobileKeyToStorage("", type);
            promise.resolve(true);
        } catch (GeneralSecurityException | IOException e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Maps SDK error codes to events: 410 gives the timeout event, 401 gives already-running, and
     * every other code gives failed.
     */
    private void sendErrorEvent(ClayException e){
        if (e.getErrorCode() == 410) {
            sendEvent(mContext, openDoorEventName, openDoorEventTimeout, e);
        } else if (e.getErrorCode() == 401) {
            sendEvent(mContext, openDoorEventName, openDoorEventAlreadyRunning, e);
        } else {
            sendEvent(mContext, openDoorEventName, openDoorEventFailed, e);
        }
    }

    private void sendEvent(ReactContext reactContext,
                           String channelName,
                           String eventName,
                           Exception e) {
        // The payload always carries eventName and adds error only when an exception is passed, as
        // in the success and lock-found events, which pass null.
        WritableMap params = Arguments.createMap();
        params.putString("eventName", eventName);
        if (e != null) params.putString("error", e.getMessage());
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(channelName, params);
    }

    @ReactMethod
    public void openDoor(String deviceId, String accessId, String accessToken, String type, final Promise promise) throws ClayException {
        try {
            // Each early exit both emits a failed event and rejects, so event listeners and the
            // promise caller each learn of the failure.
            if (deviceId == null) {
                sendEvent(mContext, openDoorEventName, openDoorEventFailed, new Exception("No deviceId"));
                promise.reject("ERROR", "No deviceId");
                return;
            }
            if (accessId == null) {
                sendEvent(mContext, openDoorEventName, openDoorEventFailed, new Exception("No saltoGeneratedId"));
                promise.reject("ERROR", "No saltoGeneratedId");
                return;
            }
            // Initialised before the key lookup, so a ClayException from init reaches the catch
            // below and is mapped by sendErrorEvent.
            IClaySDK claySDK = ClaySDK.init(
                    mContext,
                    "CLAY_SDK_PUBLIC_KEY_PLACEHOLDER",
                    deviceId
            );

            // May make a blocking network request when no key is stored for this type.
            String saltoMobileKey = getMobileKey(accessToken, accessId, type);
            if (saltoMobileKey == null) {
                sendEvent(mContext, openDoorEventName, openDoorEventFailed, new Exception("No mobile key"));
                promise.reject("ERROR", "No mobile key");
                return;
            }

            // The outcome arrives asynchronously: the promise is settled in onSuccess or
            // onFailure, not when this call returns, and onLockFound only emits a progress event.
            claySDK.sendDigitalKey(
                    saltoMobileKey,
                    new IDigitalKeyCallback() {
                        @Override
                        public void onLockFound() {
                            sendEvent(mContext, openDoorEventName, openDoorEventFound, null);
                        }

                        @Override
                        public void onSuccess(ClayResult result, String s) {
                            sendEvent(mContext, openDoorEventName, openDoorEventSuccess, null);
                            // Resolves with the string that the SDK hands to onSuccess.
                            promise.resolve(s);
                        }

                        @Override
                        public void onFailure(ClayException e) {
                            Log.d("LGP", "SALTO onFailure ERROR " + e.getErrorCode() + " " + e);
                            sendErrorEvent(e);
                            promise.reject("ERROR", e.getMessage());
                        }
                    });
        } catch (ClayException e) {
            // Handles ClayExceptions thrown synchronously by init or sendDigitalKey, mapped the
            // same way as callback failures.
            Log.d("LGP", String.format("SALTO catch ERROR %s", e.getErrorCode()));
            sendErrorEvent(e);

            promise.reject("ERROR", e.getMessage());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Keystore or preference failures from getMobileKey are reported as a generic failed
            // event.
            sendEvent(mContext, openDoorEventName, openDoorEventFailed, e);
            promise.reject("ERROR", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            sendEvent(mContext, openDoorEventName, openDoorEventFailed, e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name in NativeModules.
        return "RNElsaNix";
    }
}

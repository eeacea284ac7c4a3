package com.elsanix.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elririx.claysdk.api.ClaySDK;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import saltoconnect.SaltoConnectServer;

@RunWith(RobolectricTestRunner.class)
public class RNElsaNixTest {

    private static final String TOKEN = "token-1";

    private SaltoConnectServer server;
    private List<NativeModule> modules;
    private RNElsaNix module;
    private final List<String> events = new ArrayList<>();

    /** What JavaScript gets back from one promise. */
    private static class Result implements Promise {
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new SaltoConnectServer(TOKEN);
        System.setProperty("SALTO_BASE_URL", server.getBaseUrl());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (channel, data) -> events.add(channel + " " + data));
        modules = new RNElsaNixPackage().createNativeModules(context);
        module = (RNElsaNix) modules.get(0);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("SALTO_BASE_URL");
    }

    private String serverKey(String accessId) throws Exception {
        Request request = new Request.Builder().url(server.getBaseUrl() + "/me/devices/" + accessId + "/mkey")
                .header("Authorization", "Bearer " + TOKEN).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new Gson().fromJson(body, MKey.class).mkey_data;
    }

    private Object fetch(String accessToken, String accessId, String type) throws Exception {
        Result result = new Result();
        module.getOrFetchMobileKey(accessToken, accessId, type, result);
        return result.value;
    }

    private boolean hasKey(String type) throws Exception {
        Result result = new Result();
        module.hasMobileKey(type, result);
        return (Boolean) result.value;
    }

    private Result openDoor(String deviceId, String accessId, String type) throws Exception {
        Result result = new Result();
        module.openDoor(deviceId, accessId, TOKEN, type, result);
        return result;
    }

    @Test
    public void packageGivesTheHostOneModuleNamedRNElsaNix() {
        assertEquals(1, modules.size());
        assertEquals("RNElsaNix", modules.get(0).getName());
    }

    @Test
    public void getOrFetchMobileKeyStoresTheDeviceKeyAndUsesItWithNoRequestAfter() throws Exception {
        String type = new String("PERSONAL");
        assertEquals(true, fetch(TOKEN, "access-1", type));
        assertTrue(hasKey(type));
        String key = serverKey("access-1");
        server.stop();

        assertEquals(true, fetch(TOKEN, "access-1", type));
        assertEquals("door-1 opened by " + key, openDoor("door-1", "access-1", type).value);
    }

    @Test
    public void getOrFetchMobileKeyStoresNothingWithoutAccessIdOrWithARefusedToken() throws Exception {
        assertEquals(false, fetch(TOKEN, "", "BUSINESS"));
        assertEquals(false, fetch(TOKEN, null, "BUSINESS"));
        assertEquals(false, fetch("wrong-token", "access-1", "BUSINESS"));
        assertFalse(hasKey("BUSINESS"));
    }

    @Test
    public void hasMobileKeyIsPerTypeAndClearMobileKeyEmptiesIt() throws Exception {
        assertFalse(hasKey("BUSINESS"));
        fetch(TOKEN, "access-1", "BUSINESS");
        assertTrue(hasKey("BUSINESS"));
        assertFalse(hasKey("GUEST"));

        Result cleared = new Result();
        module.clearMobileKey("BUSINESS", cleared);
        assertEquals(true, cleared.value);
        assertFalse(hasKey("BUSINESS"));
    }

    @Test
    public void getPublicKeyResolvesTheDevicesKeyOrRejects() throws Exception {
        Result result = new Result();
        module.getPublicKey("door-1", result);
        byte[] encoded = Base64.getDecoder().decode((String) result.value);
        assertEquals("EC", KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)).getAlgorithm());

        Result other = new Result();
        module.getPublicKey("door-2", other);
        assertNotEquals(result.value, other.value);

        Result rejected = new Result();
        module.getPublicKey(null, rejected);
        assertEquals("ERROR", rejected.code);
    }

    @Test
    public void openDoorEmitsFoundThenSuccessAndResolvesTheLocksAnswer() throws Exception {
        Result result = openDoor("door-1", "access-1", "BUSINESS");

        assertEquals("door-1 opened by " + serverKey("access-1"), result.value);
        assertEquals(Arrays.asList("openDoorEvent {eventName=openDoorEventFound}",
                "openDoorEvent {eventName=openDoorEventSuccess}"), events);
    }

    @Test
    public void openDoorFailsWithoutDeviceIdAccessIdOrMobileKey() throws Exception {
        assertEquals("No deviceId", openDoor(null, "access-1", "BUSINESS").message);
        assertEquals("No saltoGeneratedId", openDoor("door-1", null, "BUSINESS").message);
        server.stop();
        Result noKey = openDoor("door-1", "access-1", "BUSINESS");
        assertEquals("ERROR", noKey.code);
        assertEquals("No mobile key", noKey.message);

        assertEquals(Arrays.asList("openDoorEvent {eventName=openDoorEventFailed, error=No deviceId}",
                "openDoorEvent {eventName=openDoorEventFailed, error=No saltoGeneratedId}",
                "openDoorEvent {eventName=openDoorEventFailed, error=No mobile key}"), events);
    }

    @Test
    public void everyStorageCallRejectsWhenTheEncryptedFileCannotBeOpened() throws Exception {
        fetch(TOKEN, "access-1", "BUSINESS");
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("lgp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = file.edit();
        for (String entry : file.getAll().keySet()) editor.putString(entry, "AAAA");
        editor.commit();

        Result open = openDoor("door-1", "access-1", "BUSINESS");
        assertEquals("ERROR", open.code);
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("openDoorEvent {eventName=openDoorEventFailed, error="));

        Result fetched = new Result();
        module.getOrFetchMobileKey(TOKEN, "access-1", "BUSINESS", fetched);
        Result has = new Result();
        module.hasMobileKey("BUSINESS", has);
        Result cleared = new Result();
        module.clearMobileKey("BUSINESS", cleared);
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Arrays.asList(fetched.code, has.code, cleared.code));
    }

    @Test
    public void openDoorMapsLockErrorCodesToEventsAndRejects() throws Exception {
        for (int code : new int[]{410, 401, 500}) {
            ClaySDK.answerNextWithError(code);
            Result result = openDoor("door-1", "access-1", "BUSINESS");
            assertEquals("ERROR", result.code);
            assertEquals("Lock door-1 answered " + code, result.message);
        }
        assertEquals(Arrays.asList("openDoorEvent {eventName=openDoorEventFound}",
                "openDoorEvent {eventName=openDoorEventTimeout, error=Lock door-1 answered 410}",
                "openDoorEvent {eventName=openDoorEventFound}",
                "openDoorEvent {eventName=openDoorEventAlreadyRunning, error=Lock door-1 answered 401}",
                "openDoorEvent {eventName=openDoorEventFound}",
                "openDoorEvent {eventName=openDoorEventFailed, error=Lock door-1 answered 500}"), events);
    }
}

// Stand-in for androidx.security.crypto's MasterKeys (not served here), a working replacement: the
// master key is a Tink AES256-GCM key made once and kept in this class's own key store, as
// Robolectric has no Android Keystore.
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public final class MasterKeys {

    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "master_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    private static final Map<String, Aead> KEY_STORE = new HashMap<>();

    public static synchronized String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException {
        String alias = spec.getKeystoreAlias();
        if (!KEY_STORE.containsKey(alias)) {
            AeadConfig.register();
            KEY_STORE.put(alias, KeysetHandle.generateNew(PredefinedAeadParameters.AES256_GCM)
                    .getPrimitive(RegistryConfiguration.get(), Aead.class));
        }
        return alias;
    }

    static synchronized Aead get(String alias) throws GeneralSecurityException {
        Aead masterKey = KEY_STORE.get(alias);
        if (masterKey == null) throw new GeneralSecurityException("No master key " + alias);
        return masterKey;
    }
}

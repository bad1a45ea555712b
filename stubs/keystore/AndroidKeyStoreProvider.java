/*
 * Imitates the AndroidKeyStore provider with plain JVM EC key pairs kept in a map for each
 * provider instance, so keys vanish with the provider, whereas the device keystore keeps them
 * across runs.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the device's keystore, the "AndroidKeyStore" JCA provider, which the JVM and
 * Robolectric lack. It keeps real EC key pairs, made by the JVM's own EC generator, in memory under
 * the alias of the KeyGenParameterSpec that asked for them, and describes them as KeyInfo (software
 * keys, not in secure hardware). Only what KeyStoreManager calls is there; each new provider is an
 * empty keystore.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final class Entry {
        final KeyPair keyPair;
        final KeyGenParameterSpec spec;

        Entry(KeyPair keyPair, KeyGenParameterSpec spec) {
            this.keyPair = keyPair;
            this.spec = spec;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "In-memory stand-in for the device keystore");
        addService("KeyStore", "AndroidKeyStore", Store::new);
        addService("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC, Generator::new);
        addService("KeyFactory", KeyProperties.KEY_ALGORITHM_EC, Factory::new);
    }

    private void addService(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, spi.getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // Returns the JVM private key itself, which signs whether or not the user has
            // authenticated; the device keystore refuses to sign with a key that requires user
            // authentication until the user passes.
            return entry == null ? null : entry.keyPair.getPrivate();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        /** The keys live in memory: there is nothing to read. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // Always null here, whereas the device keystore gives a self-signed certificate for a
            // generated key pair.
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here, whereas the device keystore gives the key's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore is not stored");
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair keyPair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(keyPair, spec));
                return keyPair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    private final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("only KeyInfo is supported");
            }
            for (Entry entry : entries.values()) {
                if (entry.keyPair.getPrivate().equals(key)) {
                    KeyGenParameterSpec spec = entry.spec;
                    // Always a software key outside secure hardware, whatever the spec asked for,
                    // whereas on a device KeyInfo reports where the key really lives.
                    return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false,
                            KeyProperties.ORIGIN_GENERATED,
                            ((ECKey) key).getParams().getCurve().getField().getFieldSize(),
                            spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                            spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                            spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                            spec.getDigests(), spec.getBlockModes(),
                            spec.isUserAuthenticationRequired(),
                            spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), false,
                            spec.isUserAuthenticationValidWhileOnBody(),
                            spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                            spec.isInvalidatedByBiometricEnrollment(),
                            spec.isUserConfirmationRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the KeyPairGenerator");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the KeyPairGenerator");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("keys are made by the KeyPairGenerator");
        }
    }
}

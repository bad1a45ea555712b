/*
 * Manages EC signing keys in a KeyStore opened from the provider named at construction, storing
 * each created key under appPrefix plus a caller-supplied tag. createKey generates a secp384r1 key
 * pair that needs user authentication, sign prepares a NONEwithECDSA Signature with the stored
 * private key, and hasKey, deleteKey, getKey and list inspect or remove entries through the same
 * prefixed alias. Every lookup shares the keyStore loaded in the constructor. deleteKey and getKey
 * report a missing tag as a failed Result carrying ERROR_NONEXISTENT_KEY.
 */
package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreManager {

    private KeyStore keyStore;
    private String provider;
    /**
     * Prepended to each tag to form the alias. For example, tag "wallet" is stored as appPrefix
     * followed by "wallet", and list strips the prefix again.
     */
    static final String appPrefix = "com.berico.connect:";

    private final static String ERROR_NONEXISTENT_KEY = "ERROR_NONEXISTENT_KEY";

    public KeyStoreManager(String provider) throws
            KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {
        this.provider = provider;
        keyStore = KeyStore.getInstance(this.provider);
        // A KeyStore must be loaded before any query, and a null parameter loads it with no input
        // stream or password.
        keyStore.load(null);
    }

    private KeyGenParameterSpec getKeyGenParameterSpec(String tag, JSONObject options)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {

        // DIGEST_NONE must be allowed because sign uses NONEwithECDSA, which hands the data to
        // ECDSA without hashing it first.
        final KeyGenParameterSpec.Builder kpSpec = new KeyGenParameterSpec.Builder(
                tag, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp384r1"))
                .setDigests(
                        KeyProperties.DIGEST_NONE,
                        KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true);

        // This setter is applied only on API 28 and above, where it exists, so the key is refused
        // while the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            kpSpec.setUnlockedDeviceRequired(true);
        }

        // On API 24 and above, enrolling a new biometric permanently invalidates the key, so
        // existing keys stop working after a new fingerprint is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            kpSpec.setInvalidatedByBiometricEnrollment(true);
        }
        return kpSpec.build();
    }

    /**
     * Generates the key pair in the configured provider under the prefixed alias and returns it as
     * a successful Result, so failures arrive only as the declared exceptions.
     */
    public Result<KeyPair> createKey(String tag)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, InvalidAlgorithmParameterException, NoSuchProviderException {

        String keyAlias = appPrefix + tag;

        final KeyPairGenerator keyPairGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, this.provider);

        keyPairGenerator.initialize(getKeyGenParameterSpec(keyAlias, null));

        KeyPair kp = keyPairGenerator.generateKeyPair();

        return new Result<>(true, "", kp);
    }

    /**
     * Returns a Signature that has been initialized with the tag's private key and already fed the
     * data. The caller must still call sign() on it to obtain the bytes, and the key's
     * user-authentication requirement applies to that step.
     */
    public Result<Signature> sign(String tag, byte[] data)
            throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, InvalidKeyException,
            SignatureException, UnrecoverableKeyException {

        String keyAlias = appPrefix + tag;

        final Signature sig = Signature.getInstance("NONEwithECDSA");
        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);

        sig.initSign(privateKey);
        sig.update(data);

        return new Result<>(true, "", sig);
    }

    /**
     * Returns every alias in the keystore. Aliases that begin with appPrefix lose the prefix and
     * others pass through unchanged. For example, appPrefix + "wallet" comes back as "wallet".
     */
    public Result<String[]> list()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException, ConcurrentModificationException {

        Enumeration<String> aliases = keyStore.aliases();

        ArrayList<String> filteredAliases = new ArrayList<>();

        while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.startsWith(appPrefix)) {
                alias = alias.substring(appPrefix.length());
            }
            filteredAliases.add(alias);
        }

        return new Result<>(true, "", filteredAliases.toArray(new String[0]));
    }

    public Result<Boolean> hasKey(String tag)
            throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {

        return new Result<>(true, "", keyStore.containsAlias(appPrefix + tag));
    }

    /**
     * Deletes the prefixed entry when it exists and returns success with true. An absent tag gives
     * a failed Result with ERROR_NONEXISTENT_KEY and false instead of an exception.
     */
    public Result<Boolean> deleteKey(String tag)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

        String keyAlias = appPrefix + tag;

        Result<Boolean> hasKey = hasKey(tag);

        if(!hasKey.isSuccessful()) {
            return hasKey;
        }

        if(hasKey.getResult()) {
            keyStore.deleteEntry(keyAlias);
            return new Result<>(true, "", true);
        } else {
            return new Result<>(false, ERROR_NONEXISTENT_KEY, false);
        }
    }

    /**
     * Describes an existing key as KeyInfo, using a KeyFactory for the key's algorithm on the
     * AndroidKeyStore provider whatever provider the constructor received. A ClassCastException is
     * possible when the entry is not a private key.
     */
    public Result<KeyInfo> getKey(String tag)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, IOException, NoSuchProviderException,
            InvalidKeySpecException, ClassCastException {

        String keyAlias = appPrefix + tag;

        Result<Boolean> hasKey = hasKey(tag);

        if(!hasKey.isSuccessful()) {
            return new Result<>(false, hasKey.getError(), null);
        }

        if(hasKey.getResult()) {
            PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null);
            KeyFactory factory = KeyFactory.getInstance(
                    key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo =
                    factory.getKeySpec(key, KeyInfo.class);
            return new Result<>(true, "", keyInfo);
        } else {
            return new Result<>(false, ERROR_NONEXISTENT_KEY, null);
        }
    }
}

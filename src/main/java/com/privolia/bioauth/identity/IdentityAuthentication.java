/*
 * Implements the identity interface by forwarding each call unchanged to a KeyStoreManager bound
 * to the Android keystore. Keys are therefore prefixed, generated and looked up exactly as that
 * manager does it. No exceptions are caught here, and they reach the caller through the declared
 * throws clauses.
 */
package com.privolia.bioauth.identity;

import android.security.keystore.KeyInfo;

import androidx.annotation.NonNull;

import com.privolia.bioauth.KeyStoreManager;
import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public class IdentityAuthentication implements IdentityAuthenticationInterface {

    private KeyStoreManager keyStoreManager;
    /**
     * Provider name given to KeyStoreManager, which uses it both to open the keystore and to
     * generate keys.
     */
    private static final String defaultProvider = "AndroidKeyStore";

    /**
     * Opens and loads the keystore eagerly, so an unavailable provider fails at construction
     * rather than on the first call.
     */
    public IdentityAuthentication() throws
            CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {

        this.keyStoreManager = new KeyStoreManager(defaultProvider);
    }

    /**
     * The returned pair's private key stays in the keystore and needs user authentication before
     * it can sign.
     */
    @NonNull
    @Override
    public Result<KeyPair> createKey(String tag)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
            IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        return keyStoreManager.createKey(tag);
    }

    /**
     * The Signature comes back initialized and loaded with data but not yet signed.
     */
    @NonNull
    @Override
    public Result<Signature> sign(String tag, byte[] data) throws
            CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException, UnrecoverableKeyException,
            InvalidKeyException, SignatureException {
        return this.keyStoreManager.sign(tag, data);
    }

    @NonNull
    @Override
    public Result<Boolean> hasKey(String tag)
            throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        return keyStoreManager.hasKey(tag);
    }

    /**
     * A tag with no entry yields a failed Result with ERROR_NONEXISTENT_KEY rather than an
     * exception.
     */
    @NonNull
    @Override
    public Result<Boolean> deleteKey(String tag)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        return keyStoreManager.deleteKey(tag);
    }

    @NonNull
    @Override
    public Result<KeyInfo> getKey(String tag)
            throws CertificateException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, InvalidKeySpecException,
            NoSuchProviderException, IOException {
        return keyStoreManager.getKey(tag);
    }

    @NonNull
    @Override
    public Result<String[]> list()
            throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        return keyStoreManager.list();
    }
}

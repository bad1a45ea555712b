/*
 * Contract for managing signing keys named by tag: creating, signing with, checking, deleting,
 * describing and listing them, each wrapped in a Result. Implementations may either throw the
 * declared keystore and crypto exceptions or report failure through the Result, as the no-op
 * variant does.
 */
package com.privolia.bioauth.identity;

import android.security.keystore.KeyInfo;

import androidx.annotation.NonNull;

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

public interface IdentityAuthenticationInterface {
    @NonNull
    Result<KeyPair> createKey(String tag)
            throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException;
    /**
     * The returned Signature is ready to be completed, and producing the signature bytes is left
     * to the caller.
     */
    @NonNull
    Result<Signature> sign(String tag, byte[] data) throws
            CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException, UnrecoverableKeyException,
            InvalidKeyException, SignatureException;
    @NonNull
    Result<Boolean> hasKey(String tag) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException;
    /**
     * Removing an absent tag may be reported as an unsuccessful Result instead of an exception.
     */
    @NonNull
    Result<Boolean> deleteKey(String tag)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException;
    @NonNull
    Result<KeyInfo> getKey(String tag)
            throws CertificateException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, InvalidKeySpecException,
            NoSuchProviderException, IOException;
    /**
     * Returns tags, which may differ from the raw keystore aliases.
     */
    @NonNull
    Result<String[]> list() throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException;
}

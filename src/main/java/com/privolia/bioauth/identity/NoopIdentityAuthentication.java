/*
 * Disables identity authentication. Every method returns an unsuccessful Result with the error
 * "Noop" and a null or false value, and none of them throws.
 */
package com.privolia.bioauth.identity;

import android.security.keystore.KeyInfo;

import androidx.annotation.NonNull;

import com.privolia.bioauth.result.Result;

import java.security.KeyPair;
import java.security.Signature;

public class NoopIdentityAuthentication implements IdentityAuthenticationInterface {

    public NoopIdentityAuthentication() { }

    /**
     * These salted overloads are not part of the interface and behave the same as the one-argument
     * forms.
     */
    public Result<KeyPair> createKey(String tag, String salt) {
        return new Result<>(false, "Noop", null);
    }

    public Result<Signature> sign(String tag, String salt, byte[] signMessage) {
        return new Result<>(false, "Noop", null);
    }

    @NonNull
    @Override
    public Result<KeyPair> createKey(String tag) {
        return new Result<>(false, "Noop", null);
    }

    @NonNull
    @Override
    public Result<Signature> sign(String tag, byte[] signMessage) {
        return new Result<>(false, "Noop", null);
    }

    /**
     * Reports failure together with false, so callers can tell this apart from a keystore that
     * successfully reports an absent key.
     */
    @Override
    public Result<Boolean> hasKey(String tag) {
        return new Result<>(false, "Noop", false);
    }

    @Override
    public Result<Boolean> deleteKey(String tag) {
        return new Result<>(false, "Noop", false);
    }

    @NonNull
    @Override
    public Result<KeyInfo> getKey(String tag) {
        return new Result<>(false, "Noop", null);
    }

    @NonNull
    @Override
    public Result<String[]> list() {
        return new Result<>(false, "Noop", null);
    }
}

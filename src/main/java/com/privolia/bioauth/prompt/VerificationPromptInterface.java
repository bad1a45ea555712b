/*
 * Contract for a biometric verifier that takes the prompt texts, then authenticates with a
 * Signature on an activity, reporting a byte-array Result or a cancellation through separate
 * callbacks.
 */
package com.privolia.bioauth.prompt;

import android.os.CancellationSignal;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.privolia.bioauth.result.Result;

import java.security.Signature;

public interface VerificationPromptInterface
{
    void loadPromptInfo(PromptInfo promptInfo);

    void authenticate(Signature signature, FragmentActivity activity,
                      Consumer<Result<byte[]>> verificationCallback, Runnable cancellationCallback, CancellationSignal cancellationSignal);
}

package com.privolia.bioauth.prompt;

import android.os.CancellationSignal;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.privolia.bioauth.result.Result;

import java.security.Signature;
import java.security.SignatureException;

/**
 * Shows the androidx BiometricPrompt around a CryptoObject; once the user passes it, the Signature
 * it was handed is unlocked and signs.
 */
public class BiometricVerificationPrompt implements VerificationPromptInterface
{
    private BiometricPrompt.PromptInfo mPromptInfo;

    public BiometricVerificationPrompt(PromptInfo promptInfo)
    {
        loadPromptInfo(promptInfo);
    }

    /**
     * The androidx builder throws IllegalArgumentException for an empty title or cancel text, so a
     * bad prompt info fails here rather than when the prompt is shown.
     */
    @Override
    public void loadPromptInfo(PromptInfo promptInfo)
    {
        mPromptInfo = promptInfo.toPromptInfo();
    }

    /**
     * A failed finger only leaves the prompt up for another try. The negative button, a cancel by
     * the user and ERROR_CANCELED (the prompt dismissed, also by cancellationSignal) count as
     * cancellation; any other error is a failed Result.
     */
    @Override
    public void authenticate(final Signature signature, FragmentActivity activity,
                             final Consumer<Result<byte[]>> verificationCallback, final Runnable cancellationCallback, CancellationSignal cancellationSignal)
    {
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult)
                    {
                        Result<byte[]> result;
                        try {
                            result = new Result<>(true, "", signature.sign());
                        }
                        catch (SignatureException e) {
                            result = new Result<>(e);
                        }
                        verificationCallback.accept(result);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString)
                    {
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {
                            cancellationCallback.run();
                        }
                        else {
                            verificationCallback.accept(new Result<byte[]>(false, errString.toString(), null));
                        }
                    }
                });
        prompt.authenticate(mPromptInfo, new BiometricPrompt.CryptoObject(signature));
        // Set after showing: a signal already cancelled calls this at once and closes the prompt.
        cancellationSignal.setOnCancelListener(prompt::cancelAuthentication);
    }
}

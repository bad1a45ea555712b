/*
 * Answers the capability checks from system services. hasHardware needs a secure lock screen plus
 * a fingerprint, iris or face feature, or else detected fingerprint hardware, and
 * isHardwareAvailable simply repeats it. isEnrolled asks BiometricManager whether authentication
 * can succeed. The constructor's context serves the hardware and lock-screen checks, while
 * isEnrolled uses the context passed to it.
 */
package com.privolia.bioauth.capabilities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.privolia.bioauth.result.Result;

public class FingerprintManagerBioAuthCapabilitiesProvider
        extends AbstractBioAuthCapabilitiesProvider {
    private Context mContext = null;
    private FingerprintManagerCompat mFingerprintManager = null;
    public FingerprintManagerBioAuthCapabilitiesProvider(Context context) {
        mContext = context;
        mFingerprintManager = FingerprintManagerCompat.from(mContext);
    }

    @Override
    public Result<Boolean> isEnrolled(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // A missing manager is treated as not enrolled rather than as a failure.
        if (biometricManager == null) {
            return new Result<>(true, "", false);
        }

        // BIOMETRIC_SUCCESS needs both usable hardware and an enrolled biometric, so any other
        // status counts as false.
        return new Result<>(true, "", biometricManager.canAuthenticate() ==
                BiometricManager.BIOMETRIC_SUCCESS);
    }

    @Override
    public Result<Boolean> isHardwareAvailable() {
        return hasHardware();
    }

    @Override
    public Result<Boolean> hasHardware() {
        PackageManager pm = mContext.getPackageManager();
        boolean hasFingerprint =
                pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean hasIris =
                pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
        boolean hasFace =
                pm.hasSystemFeature(PackageManager.FEATURE_FACE);
        boolean hasBiometrics = (hasFingerprint || hasIris || hasFace);

        Result<Boolean> isDeviceSecure = isDeviceSecure();
        if (!isDeviceSecure.isSuccessful()) {
            return isDeviceSecure;
        }
        // For example, a device with the face feature but no PIN, pattern or password gives false,
        // because the lock-screen check gates every hardware answer.
        return new Result<>(true, "",
                isDeviceSecure.getResult() &&
                        (hasBiometrics || mFingerprintManager.isHardwareDetected()));
    }

    public Result<Boolean> isDeviceSecure() {
        KeyguardManager keyguard = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);

        // When no KeyguardManager is returned, the device is assumed secure.
        if (keyguard != null) {
            if(!keyguard.isKeyguardSecure()) {
                return new Result<>(true, "", false);
            }
        }

        return new Result<>(true, "", true);
    }

    public Result<Boolean> hasPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_BIOMETRIC)
                != PackageManager.PERMISSION_GRANTED) {
            return new Result<>(true, "", false);
        }

        return new Result<>(true, "", true);
    }
}

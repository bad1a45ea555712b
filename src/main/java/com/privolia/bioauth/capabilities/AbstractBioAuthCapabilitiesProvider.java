/*
 * Derives the two composite checks from three primitive checks that subclasses supply. A device is
 * available when its hardware is both available and present, and ready when it is available and
 * also enrolled for the given context.
 */
package com.privolia.bioauth.capabilities;

import android.content.Context;

import com.privolia.bioauth.result.Result;

public abstract class AbstractBioAuthCapabilitiesProvider
        implements BioAuthCapabilitiesProviderInterface {
    @Override
    public Result<Boolean> isAvailable() {
        // Only the primitives' values are read, and their success flags are not consulted.
        return new Result<>(true, "", isHardwareAvailable().getResult() && hasHardware().getResult());
    }

    @Override
    public Result<Boolean> isReady(Context context) {
        return new Result<>(true, "", isAvailable().getResult() && isEnrolled(context).getResult());
    }

    @Override
    public abstract Result<Boolean> isEnrolled(Context context);

    @Override
    public abstract Result<Boolean> isHardwareAvailable();

    @Override
    public abstract Result<Boolean> hasHardware();
}

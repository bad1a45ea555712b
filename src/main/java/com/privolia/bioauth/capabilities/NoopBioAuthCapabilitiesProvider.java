/*
 * Reports every primitive check as a successful false, so the inherited isAvailable and isReady
 * also always yield false.
 */
package com.privolia.bioauth.capabilities;

import android.content.Context;

import com.privolia.bioauth.result.Result;

public class NoopBioAuthCapabilitiesProvider
        extends AbstractBioAuthCapabilitiesProvider {

    @Override
    public Result<Boolean> isEnrolled(Context context) {
        return new Result<>(true, "", false);
    }

    @Override
    public Result<Boolean> isHardwareAvailable() {
        return  new Result<>(true, "", false);
    }

    @Override
    public Result<Boolean> hasHardware() {
        return new Result<>(true, "", false);
    }
}

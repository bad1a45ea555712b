/*
 * Contract for querying biometric support: hardware presence and availability, enrollment, and the
 * combined available and ready states.
 */
package com.privolia.bioauth.capabilities;

import android.content.Context;

import com.privolia.bioauth.result.Result;

public interface BioAuthCapabilitiesProviderInterface {
    Result<Boolean> isAvailable();
    Result<Boolean> isReady(Context context);
    Result<Boolean> isEnrolled(Context context);
    Result<Boolean> isHardwareAvailable();
    Result<Boolean> hasHardware();
}

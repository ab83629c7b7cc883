package com.velvovik.internal.mediation;

import com.velvovik.mediation.DebugUnit;

/** Hears the load result of each of its units. */
public interface ResponseHandler extends DebugUnit {
    /**
     * success false means the unit failed to load. Waterfall then asks its next unit.
     */
    void onLoadResult(MediationAdUnit unit, boolean success);
}

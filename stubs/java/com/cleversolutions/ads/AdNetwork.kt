// Stand-in for com.cleversolutions.ads.AdNetwork of the CAS ads SDK public API: the display name of
// a network id, as the project's mediation registry names it.
package com.cleversolutions.ads

import com.velvovik.internal.mediation.MediationAdapterRegistry

object AdNetwork {
    @JvmStatic
    fun getDisplayName(sourceId: Int): String = MediationAdapterRegistry.getSource(sourceId).name
}

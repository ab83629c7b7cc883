package com.velvovik.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.internal.mediation.MediationAdapterSource
import com.cleversolutions.ads.AdError

/** Translates between the mediation's errors and networks and those of AppLovin MAX. */
object ErrorMapper {
    /**
     * Only codes 2, 3, 9 and 10 have a MAX match; any other code becomes an internal error
     * carrying the mediation's message.
     */
    @JvmStatic
    fun toMaxError(error: AdError): MaxAdapterError? = when (error.code) {
        2 -> MaxAdapterError.NO_CONNECTION
        3 -> MaxAdapterError.NO_FILL
        9 -> MaxAdapterError.TIMEOUT
        10 -> MaxAdapterError.INVALID_CONFIGURATION
        else -> MaxAdapterError(MaxAdapterError.INTERNAL_ERROR.code, error.message)
    }

    /** The source id of the network that won in MAX; a network the mediation does not know is MAX itself. */
    @JvmStatic
    fun winnerOf(ad: MaxAd): Int = MediationAdapterSource.forName(ad.networkName, MediationAdapterSource.MAX).id
}

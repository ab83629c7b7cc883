package com.applovin.mediation.adapters

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.adapters.applovin.core.AdRequestHelper
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * The mediation as a custom network of AppLovin MAX: MAX makes one adapter a load and calls it;
 * the load runs through the unit's BridgeAdLoadCallback, which parses the floor from the third
 * party placement id into floor and applies the loaded ad as activeAd.
 */
class CASBridgeMediationAdapter : MaxInterstitialAdapter {
    /**
     * Volatile, so a value written on one thread is seen by reads on another.
     */
    @Volatile
    var floor: Double? = null
    @Volatile
    var activeAd: MediationAd? = null
    @Volatile
    var wrapper: LoadWrapper? = null
    var context: Context? = null

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        context = activity
        // Each load replaces the wrapper, so onLoadError reaches only the listener of the latest
        // load.
        wrapper = object : LoadWrapper(AdFormat.INTERSTITIAL) {
            override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) =
                listener.onInterstitialAdLoaded()

            override fun onLoadError(error: MaxAdapterError) = listener.onInterstitialAdLoadFailed(error)
        }
        val helper = AdRequestHelper.shared
        val callback = helper.callbackFor(parameters.adUnitId, helper.netNameOf(parameters) ?: "")
        // A validation error ends the load through the wrapper and no ad is requested.
        val error = callback.validateLoad(this, parameters)
        if (error != null) onLoadError(error)
        else callback.loadAd(this, parameters, AdFormat.INTERSTITIAL, MaxAdFormat.INTERSTITIAL)
    }

    /**
     * Does nothing until loadInterstitialAd has set a wrapper.
     */
    fun onLoadError(error: MaxAdapterError) {
        wrapper?.onLoadError(error)
    }

    /** Reports one load's outcome to the MAX listener of its format. */
    abstract class LoadWrapper(private val format: AdFormat) : DebugUnit {
        private var unitId = ""

        /**
         * Until applyParams runs, the tag carries no unit id.
         */
        override fun getLogTag(): String = "${format.label} > MAX $unitId"

        fun applyParams(params: MaxAdapterResponseParameters) {
            unitId = params.adUnitId
        }

        abstract fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)

        abstract fun onLoadError(error: MaxAdapterError)
    }
}

// Stand-in for the callback interfaces of the CAS (CleverAdsSolutions) ads SDK public API
// (com.cleversolutions.ads); the project's mediation code under com.velvovik calls them.
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/** What a shown ad tells about itself; the project's AdImpression implements it. */
interface AdStatusHandler {
    val network: String
}

interface AdCallback {
    fun onShown(info: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onClosed()
    /** A rewarded ad was watched to the end. */
    fun onComplete() {}
}

interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(info: AdStatusHandler)
}

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)
    fun onAdViewFailed(view: CASBannerView, error: AdError)
    fun onAdViewClicked(view: CASBannerView)
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler)
}

interface LoadAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

/** The result of a manager's initialization: error is null on success. */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean,
    val consentFlowStatus: Int
)

enum class AdType {
    Banner, Interstitial, Rewarded;

    /** The bit of this type in a manager's enabled-types mask. */
    fun toFlag(): Int = 1 shl ordinal
}

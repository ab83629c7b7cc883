package com.velvovik.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdSize

/** What a mediation unit tells about itself. */
interface MediationInfo {
    val identifier: String
    val unitLabel: String
    val net: String
    val sourceId: Int
    val label: String
    val settings: String
    val lvl: Int
    fun key(name: String, flags: Int, size: AdSize?, bannerAsMediumRect: Boolean, bannerAsLeaderboard: Boolean): String?
    fun readSettings(): MediationSettings
}

/** The settings of a unit read from its JSON. */
class MediationSettings(val values: Map<String, Any?>) {
    /** Seconds between two interstitials that the remote configuration locks; -1 when not set. */
    val minInterval: Int
        get() = (values["min_interval"] as? Number)?.toInt() ?: -1
}

/**
 * An adapter that also serves the older agent API and network bidding; each returns null when the
 * network does not offer it.
 */
abstract class MediationAdapter : MediationAdapterBase() {
    open fun initBidding(flags: Int, info: MediationUnitInfo, size: AdSize?): MediationAd? = null
    open fun initInterstitial(info: MediationUnitInfo): MediationAgent? = null
    open fun initRewarded(info: MediationUnitInfo): MediationAgent? = null
    open fun initBanner(info: MediationUnitInfo, size: AdSize): MediationAgent? = null
}

/** An ad object of the older adapter API, which is its own loader. */
abstract class MediationAgent : MediationAdLoader

/** A banner ad of the older adapter API. */
interface MediationBannerAgent : MediationAd {
    fun setActiveAd(active: Boolean)
    fun impressionComplete()
}

/** The content of a native ad. */
interface MediationNativeAdContent : MediationAd {
    /**
     * The Drawable and Uri of an image are both nullable, so a view must handle an image with
     * neither.
     */
    val mediaImage: Drawable?
    val mediaImageUri: Uri?
    val mediaContentAspectRatio: Float
    val icon: Drawable?
    val iconUri: Uri?
    val starRating: Double?
    val store: String?
    val price: String?
    val headline: String?
    val body: String?
    val callToAction: String?
    val adLabel: String?
    val advertiser: String?
    val reviewCount: String?
    val hasVideoContent: Boolean
    val hasImageContent: Boolean
}

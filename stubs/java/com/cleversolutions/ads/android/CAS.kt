// Stand-in for com.cleversolutions.ads.android.CAS, the entry point of the CAS ads SDK public API:
// global settings, targeting, the last built manager and the manager builder, which the project's
// com.velvovik.internal.mediation.CasManagerBuilder implements.
package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.mediation.CasManagerBuilder
import com.velvovik.mediation.ContextService

object CAS {
    @JvmStatic
    val settings = AdsSettings()

    @JvmStatic
    val targetingOptions = TargetingOptions()

    /** The manager built last; set by the builder's build(). */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun buildManager(): ManagerBuilder = CasManagerBuilder()

    class AdsSettings {
        var isDebugMode = false
        /** The name the mediation code reads. */
        val debugMode: Boolean get() = isDebugMode
        var taggedAudience = 0
        /** 5 is manual loading: ads load only when the app asks; any other value loads them on its own. */
        var loadingMode = 2
        var mutedAdSounds = false
        /** Seconds between banner refreshes. */
        var bannerRefreshInterval = 30
        /** Seconds that must pass between two interstitials. */
        var interstitialInterval = 0
        var allowInterstitialAdsWhenVideoCostAreLower = true
        val testDeviceIDs: MutableSet<String> = HashSet()
    }

    class TargetingOptions {
        var userID: String? = null
    }

    interface ManagerBuilder {
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder
        fun withCasId(casId: String): ManagerBuilder
        fun withManagerId(managerId: String): ManagerBuilder
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder
        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder
        fun withEnabledAdTypes(types: Int): ManagerBuilder
        fun withFramework(name: String, version: String): ManagerBuilder
        fun withMediationExtras(key: String, value: String): ManagerBuilder
        fun withTestAdMode(enabled: Boolean): ManagerBuilder
        fun withUserID(userID: String): ManagerBuilder
        fun build(context: Context): MediationManager
        fun initialize(context: Activity): MediationManager
        fun initialize(context: Context): MediationManager
        fun initialize(contextService: ContextService): MediationManager
    }
}

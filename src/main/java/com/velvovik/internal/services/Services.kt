package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.consent.ConsentFlowManager
import com.velvovik.internal.consent.ConsentPrefsObserver
import com.velvovik.internal.content.screen.ScreenAdActivityTracker
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayDeque
import java.util.Locale

/**
 * The state the mediation shares: the application and its activities, the network, privacy and
 * consent, and whether initialization has completed.
 */
object Services : DebugUnit {
    override fun getLogTag(): String = "Service"

    @Volatile
    var isMainProcess = true
    @JvmField
    val extras = HashMap<String, String>()
    var frameworkId: String? = null
    /** Bit 1: a consent flow with its own activity is shown in place rather than posted. */
    var flags = 0

    val appHolder = AppHolder()
    val activityTracker = ActivityTracker()
    val contextService: ContextService get() = activityTracker
    val consentManager = ConsentFlowManager()
    val consentFlowManager: ConsentFlowManager get() = consentManager
    val consentPrefs = ConsentPrefsObserver()
    val settings = PrivacySettings()
    val privacySettings: PrivacySettings get() = settings
    val network = NetworkState()
    internal val screenAdRegistry = ScreenAdRegistry()
    val adCleaner = AdCleaner()
    val deviceInfo = DeviceInfo()
    val geo = Geo()

    /**
     * Two to six decimals with the default locale's separator. For example, 1.5 prints as 1.50 and
     * 0.1234567 as 0.123457.
     */
    val priceFormat: NumberFormat = DecimalFormat("0.00####")
    val moneyFormat: NumberFormat get() = priceFormat
    val numberFormat: NumberFormat get() = priceFormat

    /** Milliseconds that loads wait, and loaded ads wait before they are reported. */
    @Volatile
    var baseLoadDelay = 0
    var canRenderBounds = false

    @Volatile
    private var initialized = false
    @Volatile
    private var testMode = false
    @Volatile
    private var remoteConfig = false
    @Volatile
    private var connectedOnce = false
    /**
     * Jobs held while the consent flow is on screen. They are posted when initialization
     * completes.
     */
    private val postponed = ArrayList<Runnable>()

    /** Ends initialization after the consent flow: the managers' completion listeners are told. */
    val retryTask = Runnable { completeInitialization() }

    /**
     * Null before an application is known. A missing keyguard service reads as unlocked.
     */
    val screenState: ScreenState?
        get() {
            val context = appHolder.context ?: return null
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            return ScreenState(keyguard?.isKeyguardLocked == true)
        }

    fun initialize(context: Context) {
        // Falls back to the context itself when its application context is not an Application.
        val app = context.applicationContext as? Application ?: context as? Application
        // Listeners are registered once per application, so a repeat call with the same app adds
        // no duplicates.
        if (app != null && appHolder.app !== app) {
            appHolder.app = app
            app.registerActivityLifecycleCallbacks(activityTracker)
            PreferenceManager.getDefaultSharedPreferences(app)
                .registerOnSharedPreferenceChangeListener(consentPrefs)
        }
        // An activity passed in counts as current until the next resume replaces it.
        if (context is Activity) activityTracker.lastActivity.reference = WeakReference(context)
    }

    /** The remote configuration of an ID arrived: consent comes first, then initialization ends. */
    fun onRemoteConfig() {
        remoteConfig = true
        // Once initialized, a later config completes again at once. Otherwise it completes here
        // only when tryPresentAutomatically returns false; when it returns true, completion is
        // left to the flow.
        if (initialized || !consentManager.tryPresentAutomatically()) completeInitialization()
    }

    private fun completeInitialization() {
        initialized = true
        MainAdKeys.notifyInitialized()
        // Jobs are taken under the lock and posted outside it.
        val tasks = synchronized(postponed) { ArrayList(postponed).also { postponed.clear() } }
        tasks.forEach { CASHandler.post(it) }
    }

    fun isInitialized() = initialized

    /** A job that needs the consent flow's answer waits for it while the flow is on screen. */
    fun isFlowPostponed(job: Runnable): Boolean {
        // Nothing waits once initialized or when no flow is presented. On false, the caller runs
        // the job itself.
        if (initialized || !consentManager.presented) return false
        synchronized(postponed) { postponed.add(job) }
        return true
    }

    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    fun isTestAdMode() = testMode
    fun isForceTesting() = testMode
    fun hasRemoteConfig() = remoteConfig
    fun isDebugMode() = CAS.settings.debugMode
    fun isDebugLogging() = CAS.settings.debugMode
    fun isVerbose() = false
    fun isDevMode() = false
    fun isSingleTaskEnabled() = true

    /**
     * True once any check has seen a connection, even if the network is down now.
     */
    fun isConnectedOnce(): Boolean = connectedOnce || network.isConnected

    fun loadDelay(): Int = baseLoadDelay

    /** A loader's context gives the application when it is not known yet. */
    fun releaseContext(context: Context) {
        // Only the first known application counts. Later calls leave it in place.
        if (appHolder.app == null) initialize(context)
    }

    fun preferences(): SharedPreferences =
        appHolder.context!!.getSharedPreferences("com.velvovik.mediation", Context.MODE_PRIVATE)

    fun logThreadError(thread: String, error: Throwable) {
        Log.e("CAS.AI", "Service: Uncaught exception on $thread thread", error)
    }

    class AppHolder {
        @Volatile
        var app: Application? = null
        val context: Context? get() = app
    }

    class ScreenState(@JvmField val checkScreenLock: Boolean)

    class PrivacySettings {
        /** "gdpr", "ccpa" or null where no regulation applies. */
        var privacyRegulation: String? = null
        /** 1: the consent form is never shown. */
        var consentMode = 0
        var defaultStatus = 5
        /** 1 for users under the age of consent. */
        var tagForUnderAge = 0

        fun isAppliesGDPR() = privacyRegulation == "gdpr"
        fun isAppliesCCPA() = privacyRegulation == "ccpa"

        /**
         * Unavailable consent is not required where no regulation applies; the own dialog's
         * accept (1) and decline (2) are consent obtained (3).
         */
        fun resolveStatus(status: Int): Int =
            if (status == 5 && privacyRegulation == null) 4 else if (status == 1 || status == 2) 3 else status
    }

    class NetworkState {
        val isConnected: Boolean
            get() {
                // With no application or no connectivity service, the network counts as connected.
                val manager = appHolder.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return true
                @Suppress("DEPRECATION")
                val connected = manager.activeNetworkInfo?.isConnected == true
                // Any connected check is remembered for isConnectedOnce.
                if (connected) connectedOnce = true
                return connected
            }

        fun isAvailable() = isConnected

        /** Runs the job once the network is back, checking every 5 seconds. */
        fun runWhenAvailable(job: Runnable) {
            // Checks every 5 seconds with no limit. The job is posted once, when a check sees a
            // connection.
            if (isAvailable()) CASHandler.post(job)
            else CASHandler.post(5000) { runWhenAvailable(job) }
        }
    }

    internal class ScreenAdRegistry {
        @JvmField
        val lock = Any()
        @JvmField
        val screenAds = ArrayDeque<WeakReference<ScreenAdController>>()
        @Volatile
        var lastDismissTime = 0L
    }

    class AdCleaner {
        fun destroyAd(ad: MediationAd) {
            // A destroy that throws is logged and does not reach the caller.
            CASHandler.main {
                try {
                    ad.destroy()
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "Service: Destroy ad", e)
                }
            }
        }
    }

    class DeviceInfo {
        val userAgent: String? get() = System.getProperty("http.agent")
    }

    class Geo {
        /**
         * An empty country, as with a language-only locale, reads as null.
         */
        val countryCode: String? get() = Locale.getDefault().country.ifEmpty { null }
    }

    /** The activity on screen, kept from each resume. */
    class ActivityTracker : ContextService, Application.ActivityLifecycleCallbacks {
        @JvmField
        val lastActivity = WeakRefHolder<Activity>(null)

        override fun getActivityOrNull(): Activity? =
            lastActivity.reference?.get()?.takeUnless { it.isFinishing }

        /**
         * Throws until initialize has been given an application.
         */
        override fun getApplication(): Application = appHolder.app!!

        override fun onActivityResumed(activity: Activity) {
            // Checked before the reference is replaced, so a repeat resume of the same activity
            // does not notify the tracker again.
            val changed = lastActivity.reference?.get() !== activity
            lastActivity.reference = WeakReference(activity)
            if (changed) ScreenAdActivityTracker.onActivityChanged(activity)
            // A consent flow that waits for an activity opens on this one.
            consentManager.activeFlow?.invoke(activity)
        }

        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the kept one, so a late destroy of an
            // older activity leaves the current one in place.
            if (lastActivity.reference?.get() === activity) lastActivity.reference = null
        }
    }
}

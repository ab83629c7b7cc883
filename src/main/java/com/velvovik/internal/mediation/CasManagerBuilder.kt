/*
 * Collects manager settings through chained with* calls and turns them into a MediationManager.
 * build returns a stub outside the main process, or when the CAS id is empty and test mode is off.
 * Otherwise it reuses the manager already held for that id or creates an AdManager. It then
 * publishes that manager as CAS.manager and returns it. The rest of the setup is handed to
 * CASHandler.post as completeInitialization, which reads the builder's fields again when it runs.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

class CasManagerBuilder : CAS.ManagerBuilder {

    /**
     * A bit set of enabled ad types, built by OR-ing AdType.toFlag values or set directly by
     * withEnabledAdTypes.
     */
    @JvmField
    var adTypes = 0
    /**
     * Empty until withCasId or withManagerId sets it. build replaces an empty value with "demo"
     * when test mode is on.
     */
    @JvmField
    var casId = ""
    @JvmField
    var testAdMode = false
    @JvmField
    var frameworkName: String? = null
    @JvmField
    var frameworkVersion: String? = null
    @JvmField
    var consentFlow: ConsentFlow? = null
    @JvmField
    var completionListener: InitializationListener? = null
    /**
     * Copied into Services.extras during completeInitialization. A repeated key keeps only its
     * last value.
     */
    @JvmField
    val mediationExtras = HashMap<String, String>()

    override fun initialize(context: Activity): MediationManager {
        return build(context)
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    /**
     * Prefers the current activity and falls back to the application context when there is none.
     */
    override fun initialize(contextService: ContextService): MediationManager {
        val activity = contextService.activityOrNull
        return build(activity ?: contextService.application)
    }

    override fun build(context: Context): MediationManager {
        // In a secondary process nothing is set up. Services is flagged, a StubMediationManager
        // with the current casId is returned, and the completion listener is never called.
        if (!CASUtilities.isMainProcess(context)) {
            Log.d(
                "CAS.AI",
                "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only."
            )
            Services.isMainProcess = false
            return StubMediationManager(casId)
        }
        // An empty CAS id becomes "demo" under test mode. Otherwise the error is logged. Without a
        // completion listener a RuntimeException is thrown. With one, the listener receives a
        // configuration that carries a stub manager, and that stub is returned.
        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                CASLog.log(
                    null,
                    StringBuilder(
                        "Service: The CAS ID cannot be empty. You can use" +
                                " `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)`" +
                                " to set CAS ID for your application. "
                    ),
                    Log.ERROR,
                    "CAS.AI"
                )
                if (completionListener == null) {
                    val message = "The CAS ID cannot be empty. You can use" +
                            " `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)`" +
                            " to set CAS ID for your application."
                    throw RuntimeException(message)
                }

                val stubManager = StubMediationManager("Invalid")
                completionListener?.onCASInitialized(
                    InitialConfiguration("Not registered ID", stubManager, null, false, 10)
                )
                return stubManager
            }
        }
        // A manager already attached to the main adapter for this id is reused, and the builder's
        // ad types are then ignored. Otherwise a new AdManager is created from adTypes.
        val mainAdAdapter = MainAdKeys.findAdapter(casId)
        val manager = mainAdAdapter?.manager
            ?: AdManager(adTypes, casId)
        CAS.manager = manager
        CASHandler.post {
            completeInitialization(this, manager, context)
        }
        return manager
    }

    companion object {
        @JvmStatic
        fun completeInitialization(builder: CasManagerBuilder, manager: AdManager, context: Context) {
            Services.apply {
                if (builder.mediationExtras.isNotEmpty()) {
                    for ((key, value) in builder.mediationExtras) {
                        this.extras.put(key, value)
                    }
                }

                // The framework id is the name, or name_version when a version is set, cut to 25
                // characters. For example, "App" and "1.0" give "App_1.0".
                val frameworkName = builder.frameworkName
                if (frameworkName != null) {
                    var framework = frameworkName
                    val frameworkVersion = builder.frameworkVersion
                    if (frameworkVersion != null) {
                        framework = "${framework}_$frameworkVersion"
                    }
                    this.frameworkId = framework
                    this.frameworkId = framework.take(25)
                }

                initialize(context)

                // Only a pending consent flow is changed, and only when the builder holds a
                // ConsentFlow. A disabled flow clears the pending flow. An enabled one copies its
                // dismiss listener, UI context and privacy policy URL when they are not null, and
                // always copies debugGeography and forceTesting.
                consentManager.pendingFlow?.run {
                    val flow = builder.consentFlow ?: return@run
                    if (!flow.isEnabled) {
                        if (CAS.settings.debugMode) {
                            CASLog.log(
                                null,
                                StringBuilder("Consent Flow: Auto present disabled "),
                                Log.DEBUG,
                                "CAS.AI"
                            )
                        }
                        consentManager.pendingFlow = null
                        return@run
                    }
                    flow.apply {
                        dismissListener?.let { this@run.dismissListener = it }
                        uiContext?.let { this@run.uiContext = it }
                        privacyPolicyUrl?.let { this@run.privacyPolicyUrl = it }
                        this@run.debugGeography = debugGeography
                        this@run.forceTesting = forceTesting
                    }
                }

                // Test mode is on when it was requested or when the manager id is "demo", which
                // covers an id filled in by build.
                setTestMode(builder.testAdMode || manager.managerId == "demo")
            }

            // The main adapter for this id is fetched or created, bound to the manager and given
            // the completion listener, all before its loader is initialized.
            val mainAdapter = MainAdKeys.getOrCreateAdapter(manager.managerId)
            mainAdapter.manager = manager
            builder.completionListener?.let { mainAdapter.addInitListener(it) }

            mainAdapter.config.getLoader(manager.managerId, null)?.initialize()
        }
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // The flags are reset first, so each call replaces the earlier set instead of adding to
        // it.
        this.adTypes = 0
        for (type in adTypes) {
            this.adTypes = this.adTypes or type.toFlag()
        }
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        // Writes the same field as withCasId, so whichever of the two is called last wins.
        this.casId = managerId
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        completionListener = listener
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withEnabledAdTypes(types: Int): CAS.ManagerBuilder {
        adTypes = types
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder {
        testAdMode = enabled
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        // Writes straight to CAS.targetingOptions when called, not when build runs.
        CAS.targetingOptions.userID = userID
        return this
    }
}

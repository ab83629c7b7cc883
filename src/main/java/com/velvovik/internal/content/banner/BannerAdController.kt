/*
 * Runs a banner view on top of AdLifecycle: each loaded ad's view goes into the CASBannerView, and
 * load, failure, click and impression are reported to the AdViewListener. The banner size can come
 * from XML attributes at construction and is kept in the BannerRequest. The refresh interval comes
 * from the mediation framework's banner config when a loader is chosen. BannerRefreshJob's counter
 * is reset on each loaded ad, and refreshing resumes only when the container is visible. releaseAd
 * ignores keepAd=true, so an expired banner stays on screen. In IDE edit mode a sized preview
 * TextView is shown, and loading only resizes it.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.CASLog
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdLifecycle
import com.velvovik.internal.content.AdRenderError
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdEventTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal class BannerAdController(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyle: Int
) : AdLifecycle(context, BannerRequest(AdFormat.BANNER, casID)) {

    @JvmField
    val bannerView: CASBannerView? = view
    /**
     * Its elapsedSeconds is reset whenever a new ad is shown or a failed load keeps the current
     * ad, and the job is cancelled in destroyAd.
     */
    @JvmField
    val refreshJob = BannerRefreshJob(this)
    /**
     * Written on every selectLoader with an initialized adapter, even when the configured value is
     * -1.
     */
    @JvmField
    var lastInterval = -1

    /**
     * Overwritten only by configured values above -1, so a config of -1 keeps the previous
     * interval.
     */
    @JvmField
    @Volatile var refreshInterval = -1
    @JvmField
    var viewListener: AdViewListener? = null

    var adSize: AdSize
        get() = (request as BannerRequest).adSize
        set(value) {
            (request as BannerRequest).setAdSize(value)
        }

    /**
     * sizeMode 0 keeps the request's default size. 1 gives a smart banner, 3 an adaptive banner
     * sized to the screen, 4 a leaderboard and 5 a medium rectangle. Any other value, such as 2,
     * gives AdSize.BANNER.
     */
    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyle, 0)

            val sizeMode = typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)
            // The attribute is read before recycle because the typed array must not be used after
            // it.
            typedArray.recycle()
            if (sizeMode != 0) {
                adSize = when (sizeMode) {
                    1 -> AdSize.getSmartBanner(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    3 -> AdSize.getAdaptiveBannerInScreen(context)
                    else -> AdSize.BANNER
                }
            }
        }

        if (view.isInEditMode) {
            // Preview in IDE
            val preview = TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Banner View"
                gravity = Gravity.CENTER
            }
            // An adaptive size is swapped for BANNER before toPixels, so the preview is added with
            // fixed pixel dimensions.
            if (adSize.isAdaptive) adSize = AdSize.BANNER

            val pixel = adSize.toPixels(context)
            view.addView(preview, pixel.x, pixel.y)
        }
    }

    override fun getLogTag(): String =
        "${super.getLogTag()}$adSize"

    /**
     * An error with code 1 drops the current ad first. If no ad remains, the view reports failure.
     * Otherwise the shown ad is kept, the refresh counter restarts at 0 and the view is reported
     * as loaded again.
     */
    override fun onAdFailed(error: AdError) {
        if (error.code == 1) {
            releaseAd(false)
        }
        if (currentAd == null) {
            notifyViewFailed(error)
        } else {
            refreshJob.elapsedSeconds = 0
            notifyViewLoaded()
        }
    }

    /**
     * Refresh is cancelled and the container emptied before the base class destroys the ad, so the
     * removed view is no longer attached.
     */
    override fun destroyAd(ad: MediationAd) {
        refreshJob.cancelJob()
        try {
            bannerView?.removeAllViews()
        } catch (t: Throwable) {
            CASLog.log(t, StringBuilder().append(logTag).append(": Remove all child views "), Log.ERROR, "CAS.AI")
        }
        super.destroyAd(ad)
    }

    /**
     * Returns without a callback when bannerView is null; an exception from the listener is
     * logged.
     */
    fun notifyViewFailed(e: AdError) {
        try {
            viewListener?.onAdViewFailed(bannerView ?: return, e)
        } catch (tx: Throwable) {
            CASLog.log(tx, StringBuilder().append(logTag).append(": Ad View Failed "), Log.ERROR, "CAS.AI")
        }
    }

    fun notifyViewLoaded() {
        try {
            viewListener?.onAdViewLoaded(bannerView ?: return)
        } catch (t: Throwable) {
            CASLog.log(t, StringBuilder().append(logTag).append(": On Ad View Loaded "), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * Starts a load only when autoload is on, nothing is loading or loaded, and no ad is bound. An
     * empty casId is accepted when CAS.manager exists, because startLoading fills it in.
     */
    fun loadIfNeeded() {
        if (
            autoloadEnabled && !loading && !loaded && currentAd == null &&
            (request.casId.isNotEmpty() || CAS.manager != null)
        ) {
            loadInstance(null, 1)
        }
    }

    /**
     * A repeated call while loading or loaded is only logged in debug mode.
     */
    override fun startLoading(format: AdFormat) {
        if (loading || loaded) {
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(logTag)
                        .append(": Loading Ad in progress, please wait for the load response "),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            return
        }
        // A banner agent is deactivated and its impression completed, and then loading continues.
        // A single ad instead queues refreshAd and returns, so that load goes through scheduleLoad
        // after the ad is released.
        currentAd?.also {
            if (it is MediationBannerAgent) {
                try {
                    it.setActiveAd(false)
                    it.impressionComplete()
                } catch (t: Throwable) {
                    val name = AdNetwork.getDisplayName(it.sourceId)
                    Log.println(Log.WARN, "CAS.AI", "$logTag > $name: Impression complete" + ": " + Log.getStackTraceString(t))
                }
            } else if (it is MediationSingleAd) {
                if (CAS.settings.debugMode) {
                    val name = AdNetwork.getDisplayName(it.sourceId)
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag > $name: Single Ad destroy before load new ad")
                }
                CASHandler.main {
                    refreshAd(this)
                }
                return
            }
        }
        // An empty casId is filled with the manager's ID before loading; without a manager it
        // stays empty.
        if (request.casId.isEmpty()) {
            CAS.manager?.let {
                request.casId = it.managerID
            }
        }
        super.startLoading(request.format)
    }

    override fun handleClick(ad: MediationAd) {
        viewListener?.let {
            it.onAdViewClicked(bannerView ?: return)
        }
    }

    /**
     * In edit mode the first child, which is the preview, is resized to the current adSize and the
     * view is reported as loaded without any network load.
     */
    override fun loadInstance(context: Context?, mode: Int) {
        if (bannerView?.isInEditMode == true) {
            bannerView.getChildAt(0)?.let { view ->
                val adSize = adSize
                val layout = view.layoutParams
                layout.width = adSize.widthPixels(bannerView.context)
                layout.height = adSize.heightPixels(bannerView.context)
                view.layoutParams = layout
            }
            notifyViewLoaded()
        } else {
            super.loadInstance(null, mode)
        }
    }

    /**
     * keepAd=true does nothing here, so handleExpired's releaseAd(true) keeps the expired banner
     * and its loader in place.
     */
    override fun releaseAd(keepAd: Boolean) {
        if (keepAd)
            return

        super.releaseAd(false)
    }

    /**
     * Reads the banner refresh interval only after the base class has chosen the loader, and only
     * from an initialized adapter.
     */
    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized) {
            val framework = mainAdapter.framework
            val interval = framework.bannerConfig.refreshInterval

            lastInterval = interval
            if (interval > -1) {
                refreshInterval = interval
            }
        }
    }

    /**
     * With no container, the ad is destroyed at once and then released, so currentAd does not keep
     * a view that cannot be shown.
     */
    override fun onAdLoaded(ad: MediationAd) {
        val container = bannerView
        if (container == null) {
            try {
                ad.destroy()
            } catch (t: Throwable) {
                CASLog.log(t, StringBuilder().append(logTag).append(": On Destroy "), Log.ERROR, "CAS.AI")
            }
            releaseAd(false)
            return
        }

        refreshJob.elapsedSeconds = 0
        try {
            // A non-banner ad throws here, which falls into the render-failure branch below.
            ad as MediationBannerAd
            ad.listener = this
            val adView = ad.createView(request as BannerRequest, this)
            CASUtils.prepareAdView(adView)

            try {
                container.removeAllViews()
            } catch (t: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Remove all child ${Log.getStackTraceString(t)}")
            }
            container.addView(adView)
            if (adView.visibility != View.VISIBLE) {
                adView.visibility = View.VISIBLE
            }
            notifyViewLoaded()

            // handleImpression reports only impressions carrying 0x20. That flag is added once the
            // view is in the container, and if bit 0x2 is already set, the impression is reported
            // immediately.
            impression?.let {
                it.addFlags(0x20)
                if ((it.flags and 0x2) == 0x2) {
                    handleImpression(it)
                }
            }
            impression?.attach(ad, this)

            // Refresh resumes, and the next load check runs, only when the container is attached
            // and visible and its parent is either shown or not a ViewGroup.
            if (container.parent != null && container.visibility == View.VISIBLE && container.windowVisibility == View.VISIBLE) {
                val parent = container.parent as? ViewGroup
                if (parent == null || parent.isShown) {
                    refreshJob.resumeRefresh(this)
                    loadIfNeeded()
                }
            }

            // In debug mode, when bounds rendering is enabled, logs the container's view hierarchy
            // down to depth 4.
            if (Services.canRenderBounds && CAS.settings.debugMode) {
                val viewTree = StringBuilder().run {
                    append("\n")
                    appendViewTree(this, container, "", true, 1)
                    toString()
                }
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: $viewTree ${Log.getStackTraceString(null)}")
            }
        } catch (t: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Render banner ad failed ${Log.getStackTraceString(t)}")
            CASHandler.work(AdEventTask(
                16, request.casId,
                AdRenderError("Render banner ad failed", t),
                ad.sourceId,
                request.format,
                32
            ))
            releaseAd(false)
            loadInstance(null, 3)
        }
    }

    /**
     * Used for single ads, which are released before a new load is scheduled instead of being
     * reused.
     */
    private fun refreshAd(controller: BannerAdController) {
        controller.releaseAd(false)
        controller.scheduleLoad()
    }

    /**
     * Releases the ad before notifying, so the listener sees an empty view, and then tries to load
     * again if autoload allows.
     */
    override fun handleFailed(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > ${AdNetwork.getDisplayName(ad.sourceId)}: Failed: $error")
        }
        releaseAd(false)
        notifyViewFailed(error)
        loadIfNeeded()
    }

    /**
     * Both callbacks share one try block. If bannerView is null, the impression listener is still
     * called but the view listener is skipped.
     */
    override fun handleImpression(impression: AdImpression) {
        if ((impression.flags and 0x20) == 0x20) {
            try {
                impressionListener?.onAdImpression(impression)
                viewListener?.onAdViewPresented(bannerView ?: return, impression)
            } catch (t: Throwable) {
                CASLog.log(t, StringBuilder().append(logTag).append(": On Ad View impression "), Log.ERROR, "CAS.AI")
            }
        }
    }

    companion object {
        @JvmStatic
        fun appendViewTree(
            builder: StringBuilder,
            view: View,
            indent: String,
            last: Boolean,
            depth: Int
        ) {

            // The container enters at depth 1, and children are visited only while depth is below
            // 4. Views at depth 4 are printed without their children.
            if (depth > 4) return
            val prefix = if (last) "└── " else "├── "
            // A view with no layout params prints -1 for width and height.
            val width = view.layoutParams?.width ?: -1
            val height = view.layoutParams?.height ?: -1
            val tag = view.tag?.let { " tag=$it" }.orEmpty()
            // Resolves the id's resource entry name, or falls back to the numeric id when it
            // cannot be resolved.
            val id = if (view.id != View.NO_ID) {
                try {
                    " id=" + view.resources.getResourceEntryName(view.id)
                } catch (ignored: Exception) {
                    " id=${view.id}"
                }
            } else ""

            builder.append(indent)
                .append(prefix)
                .append("${view.javaClass.simpleName} (w=$width, h=$height)$id$tag\n")

            if (view is ViewGroup && depth < 4) {
                // Children of a last node get blank indentation; others get a vertical bar so the
                // line continues past the remaining siblings.
                val childIndent = "$indent${if (last) "    " else "│   "}"
                val childDepth = depth + 1
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    val isLast = i == view.childCount - 1
                    appendViewTree(builder, child, childIndent, isLast, childDepth)
                }
            }
        }
    }
}

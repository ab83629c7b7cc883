/*
 * Turns remote price data for one ad format into a MediationController that holds a bidding
 * auction and a waterfall. buildAdUnits first creates one request per enabled unit through
 * createContentAd and sorts the requests by floor, highest first. It then walks them once, sending
 * units to another mediation or into bidding and nulling the slot of each one it moves. The
 * requests that are left become waterfall units, and endless and pagination loaders may be added
 * after them. Both collections are wired to one controller and then get a back reference to it.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CASLog
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BiddingAuction
import com.velvovik.internal.bidding.BiddingFactory
import com.velvovik.internal.bidding.BiddingUnitWrapper
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.MainAdKeys
import com.velvovik.internal.main.PredefinedPrices
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

/**
 * Builds the mediation controller of an ad format:
 * waterfall units sorted by floor and bidding units.
 */
abstract class AdUnitBuilder {

    companion object {
        @JvmStatic
        fun buildAdUnits(
            format: AdFormat,
            casId: String,
            remoteData: PredefinedPrices,
            enableUnits: FloatArray?
        ): MediationController? {
            // enableUnits is matched to remoteData.units by index, so a positive floor at index i
            // enables unit i. Non-positive floors, indexes past the end of the model list and
            // labels starting with "Core" are skipped. With floors [0.5, 0, 2.0], only units 0 and
            // 2 get requests.
            val modelUnits = remoteData.units
            val fetchedRequests = ArrayList<AdRequest?>(modelUnits.size / 2)
            if (enableUnits != null) {
                for ((index, floor) in enableUnits.withIndex()) {
                    if (floor > 0 && index < modelUnits.size
                        && !modelUnits[index].label.startsWith("Core")
                    ) {
                        val unitInfo = modelUnits[index]
                        fetchedRequests += createContentAd(format, unitInfo, floor.toDouble(), casId)
                    }
                }
            }
            // Sorting puts the highest floor first. If there are no requests and no remote config,
            // null is returned. With remote config, the build goes on even when empty, so a
            // pagination loader can still be added.
            if (fetchedRequests.size > 1) {
                fetchedRequests.sortByDescending { request ->
                    request?.floor ?: return@sortByDescending 0.0
                }
            } else if (fetchedRequests.isEmpty() && !Services.hasRemoteConfig()) {
                return null
            }
            val biddingUnits = ArrayList<BidAdBase>()

            // bannerNativeBidFlag adds the native bit to this format's bit. Only format values 5
            // and 0 get a bid size, and every other format bids with a null size.
            val neededBidFlag = format.bit
            val bannerNativeBidFlag = neededBidFlag or AdFormat.NATIVE.bit
            val biddingSize = when (format.value) {
                5 -> AdSize.MEDIUM_RECTANGLE
                0 -> AdSize.BANNER
                else -> null
            }
            for (i in fetchedRequests.indices) {
                val request = fetchedRequests[i]
                if (request == null) continue
                // createContentAd leaves unitInfo and adapter null when the source resolves to
                // NoAdapter. Such requests stay in the list, but they are never migrated or bid
                // here and are skipped again when the waterfall is built.
                val unitInfo = request.unitInfo ?: continue
                val adapter = request.adapter ?: continue
                val bidSupportFlag = adapter.supportBidding()
                // The adapter must support this format's bit to go further. The one exception is a
                // medium rectangle request whose adapter supports the banner bit. Any other
                // request stays as a plain waterfall candidate.
                if (bidSupportFlag and neededBidFlag != neededBidFlag) {
                    if (format != AdFormat.MEDIUM_RECTANGLE
                        || bidSupportFlag and AdFormat.BANNER.bit != AdFormat.BANNER.bit
                    ) {
                        continue
                    }
                }
                // The unit's "mediation" parameter can redirect it, matched case-insensitively:
                // "max", "gad" or "admob", and "is" map to a source. Empty, missing or other
                // values leave migrateSource null and the unit unchanged.
                val mediationToWork = unitInfo.getStrParameter("mediation")
                val migrateSource = if (mediationToWork.isNullOrEmpty()) {
                    null
                } else when (mediationToWork.lowercase()) {
                    "max" -> MediationAdapterSource.MAX
                    "gad", "admob" -> MediationAdapterSource.ADMOB
                    "is" -> MediationAdapterSource.IS
                    else -> null
                }
                // Migration happens only when the target differs from the unit's own source. Each
                // of the two steps catches its own Throwable, so connectToOwnMediation still runs
                // after a failed migrateToMediation. The unit is dropped from the waterfall
                // whatever the outcome.
                if (migrateSource != null && migrateSource != unitInfo.source) {
                    if (Services.isVerbose() && CAS.settings.debugMode) {
                        CASLog.log(
                            null,
                            StringBuilder().append(adapter.logTag).append(": ")
                                .append("${format.label} > Migrate to '$mediationToWork' mediation")
                                .append(' '),
                            Log.VERBOSE,
                            "CAS.AI"
                        )
                    }
                    try {
                        adapter.migrateToMediation(migrateSource.id)
                    } catch (e: Throwable) {
                        CASLog.log(
                            e,
                            StringBuilder().append(adapter.logTag).append(": ")
                                .append("${format.label} > Migrate failed").append(' '),
                            Log.WARN,
                            "CAS.AI"
                        )
                    }
                    try {
                        migrateSource.resolve(true).connectToOwnMediation(unitInfo)
                    } catch (e: Throwable) {
                        CASLog.log(
                            e,
                            StringBuilder().append(adapter.logTag).append(": ")
                                .append("${format.label} > Connect failed").append(' '),
                            Log.WARN,
                            "CAS.AI"
                        )
                    }
                    adapter.config.updateHybridFlow(false)

                    // Ad Adapter not needed
                    fetchedRequests[i] = null
                    continue
                }

                // Only adapters with bit 1024 in their bidding flags take part in bidding.
                // Adapters that are not MediationAdapter get their bid from BiddingFactory.
                // MediationAdapter instances bid through initBidding, and the result is wrapped in
                // BiddingUnitWrapper.
                if (bidSupportFlag and 1024 == 1024) {
                    try {
                        val result: BidAdBase? = when (adapter) {
                            !is MediationAdapter -> BiddingFactory.createBid(
                                request,
                                remoteData,
                                unitInfo,
                                adapter
                            )

                            else -> {
                                // For banner requests whose adapter also has bit 512, a bid for
                                // bannerNativeBidFlag is tried first, and its wrapper's request is
                                // set to NATIVE. The regular banner bid below is still attempted
                                // afterwards, so one request can yield two bidding units.
                                if (neededBidFlag == AdFormat.BANNER.bit && bidSupportFlag and 512 == 512) {
                                    // Separate native bid when the adapter supports custom native
                                    adapter.initBidding(bannerNativeBidFlag, unitInfo, null)?.let { bid ->
                                        val nativeUnit = BiddingUnitWrapper(bid, request)
                                        nativeUnit.request.format = AdFormat.NATIVE
                                        biddingUnits += nativeUnit
                                        adapter.config.updateHybridFlow(false)
                                        fetchedRequests[i] = null
                                    }
                                }
                                adapter.initBidding(neededBidFlag, unitInfo, biddingSize)
                                    ?.let { BiddingUnitWrapper(it, request) }
                            }
                        }

                        // A successful bid takes the request out of the waterfall by nulling its
                        // slot. Any Throwable thrown while creating a bid is logged and leaves the
                        // request in place.
                        if (result != null) {
                            biddingUnits += result
                            adapter.config.updateHybridFlow(false)
                            // Ad Adapter not needed
                            fetchedRequests[i] = null
                        }
                    } catch (e: Throwable) {
                        CASLog.log(
                            e,
                            StringBuilder().append(adapter.logTag).append(": ")
                                .append(format.label).append(' '),
                            Log.ERROR,
                            "CAS.AI"
                        )
                    }
                }
            }

            val endlessMode = remoteData.mode != 0
            // Cleared once a unit with source id 13 is found
            var sourceNotFound = endlessMode
            val units = ArrayList<MediationAdUnit>()
            for (request in fetchedRequests) {
                if (request == null) continue
                val unitInfo = request.unitInfo ?: continue
                val adapter = request.adapter ?: continue
                // A unit is skipped when its adapter config has transferTo false and its network
                // equals the unit's source id.
                if (!adapter.config.transferTo && adapter.config.network == unitInfo.source.id)
                    continue

                if (sourceNotFound && unitInfo.source.id == 13) {
                    sourceNotFound = false
                }
                units += MediationAdUnit(unitInfo, request)
            }

            // The endless loader is added only in endless mode, only after a unit with source id
            // 13 was seen, and only when the pagination source resolves to a real adapter. It gets
            // floor -1.0 and lvl 12.
            if (endlessMode && !sourceNotFound
                && MediationAdapterSource.PAGINATION.resolve(false) != NoAdapter.instance
            ) {
                val endless = MediationUnitInfo(MediationAdapterSource.ENDLESS, "Endless", lvl = 12)
                val loader = createContentAd(format, endless, -1.0, casId)
                loader.unitId = endless.label
                units += MediationAdUnit(endless, loader)
            }

            // The pagination loader (lvl 14, unit id "LastPage") is appended last, after every
            // waterfall unit and after the endless loader. It needs endless mode or remote config,
            // plus a pagination source that resolves to a real adapter.
            if ((endlessMode || Services.hasRemoteConfig())
                && MediationAdapterSource.PAGINATION.resolve(false) != NoAdapter.instance
            ) {
                val pageInfo = MediationUnitInfo(MediationAdapterSource.PAGINATION, lvl = 14)
                val loader = createContentAd(format, pageInfo, -1.0, casId)
                loader.unitId = "LastPage"
                units += MediationAdUnit(pageInfo, loader)
            }

            var biddingPriority = 0
            var controllerPriority = 0
            // Priorities are computed only for non-rewarded formats with at least 10 units and bit 1
            // of the format flags clear. Otherwise both stay 0. For example, bid lvl 3 and 5 with
            // waterfall lvl 4 and 7 give 5 and 7.
            if (format != AdFormat.REWARDED
                && units.size >= 10
                && remoteData.formatFlags[format.value].and(1) != 1
            ) {
                // biddingPriority ends as the highest lvl among the bidding units.
                // controllerPriority starts from that value and rises to the highest lvl among the
                // waterfall units. Neither goes below 0.
                for (item in biddingUnits) {
                    item.networkInfo.lvl.let {
                        if (it > biddingPriority) biddingPriority = it
                    }
                }
                controllerPriority = biddingPriority
                for (item in units) {
                    item.networkInfo.lvl.let {
                        if (it > controllerPriority) controllerPriority = it
                    }
                }
            }
            // Bit 2 of this format's flags turns on imperial price labels.
            val mediationWaterfall = Waterfall(
                units = units.toTypedArray(),
                imperialPriceLabels = remoteData.formatFlags[format.value].and(2) == 2
            )
            val biddingAuction = BiddingAuction(
                units = biddingUnits.toTypedArray(),
                priority = biddingPriority
            )

            // When bit 8 of the format flags is set, the controller is built with its waterfall
            // disabled.
            val controller = MediationController(
                format = format,
                bidding = biddingAuction,
                waterfall = mediationWaterfall,
                priority = controllerPriority,
                waterfallEnabled = remoteData.formatFlags[format.value].and(8) != 8
            )
            // The back references can only be set after the controller exists, because the
            // controller is built from these two objects.
            biddingAuction.controller = controller
            mediationWaterfall.controller = controller
            if (biddingUnits.isNotEmpty() && CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(biddingAuction.logTag).append(": ")
                        .append("Init ${biddingUnits.size} ad units").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            if (CAS.settings.debugMode) {
                CASLog.log(
                    null,
                    StringBuilder().append(mediationWaterfall.logTag).append(": ")
                        .append("Init ${units.size} ad units").append(' '),
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
            return controller
        }

        /**
         * Asks MainAdKeys for a request of this format and CAS id and sets the given floor on it.
         * The source is resolved with true. If the result is NoAdapter.instance (an identity
         * check), the request is returned with unitInfo and adapter unset, and buildAdUnits later
         * skips it.
         */
        @JvmStatic
        fun createContentAd(
            format: AdFormat,
            unitInfo: MediationUnitInfo,
            floor: Double,
            casID: String
        ): NativeAdRequest {

            val request = MainAdKeys.createRequest(format, casID)
            request.floor = floor
            val adapter = unitInfo.source.resolve(true)
            if (adapter !== NoAdapter.instance) {
                request.unitInfo = unitInfo
                request.adapter = adapter
            }
            return request
        }
    }
}

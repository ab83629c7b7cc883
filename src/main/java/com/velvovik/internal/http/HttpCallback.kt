/*
 * Sends a tracking request through HttpRequests, retries it after network failures with a growing
 * delay, and reports the final outcome to an optional MediationTrackingURLCallback. The same
 * instance is both the Runnable that enqueues the request and the OkHttp Callback for it, so every
 * retry reuses it. requestBuilder holds the pending request until it is sent, and retryDelay
 * carries the backoff between attempts.
 */
package com.velvovik.internal.http

import android.util.Log

import com.velvovik.internal.CASLog
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class HttpCallback (
    private var requestBuilder: Request.Builder?,
    private val logger: DebugUnit,
    private var retryDelay: Int
) : Runnable, Callback {
    constructor(url: String, callback: MediationTrackingURLCallback?) : this(
        HttpRequests.prepare(Request.Builder().url(url)),
        Services,
        INITIAL_RETRY_DELAY_MILLS
    ) {
        this.callback = callback
    }

    private var callback: MediationTrackingURLCallback?=null

    override fun onFailure(call: Call, e: IOException) {
        val request = call.request()
        val host = request.url.host
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${logger.logTag}: Http response error from $host ${Log.getStackTraceString(e)}")
        }
        // Starting at 2000 ms and growing fourfold after each timed retry, the delays are 2000,
        // 8000, 32000 and 128000. The next value, 512000, falls outside the range, so the failure
        // is reported. A delay of 0 disables retries, and waiting for connectivity does not grow
        // the delay.
        if (retryDelay in 1 until MAX_RETRY_DELAY_MILLS) {
            requestBuilder = request.newBuilder()
            if (Services.network.isAvailable()) {
                CASHandler.post(retryDelay, this)
                retryDelay *= 4
            } else {
                Services.network.runWhenAvailable(this)
            }
            return
        }
        // After the last retry fails, the callback hears of the failure with the request URL.
        callback?.onTrackingURLFailure(request.url.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val requestUrl = call.request().url
        if (CAS.settings.debugMode) {
            CASLog.log(
                null,
                StringBuilder().append(logger.logTag).append(": ")
                    .append("Http response ${response.code} from ${requestUrl.host}").append(' '),
                Log.VERBOSE,
                "CAS.AI"
            )
        }
        // Any HTTP response counts as success, whatever its status code. The body is closed to
        // release the connection.
        response.body?.close()
        callback?.onTrackingURLSuccess(requestUrl.toString())
    }


    override fun run() {
        // Taking and clearing the builder makes a second run do nothing until onFailure stores a
        // new builder.
        val request = requestBuilder ?: return // Request already executed
        requestBuilder = null

        HttpRequests.enqueue(request, this, logger)
    }

    companion object {
        private const val INITIAL_RETRY_DELAY_MILLS = 2000
        private const val MAX_RETRY_DELAY_MILLS = 150001

    }

}

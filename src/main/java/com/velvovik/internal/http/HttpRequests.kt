/*
 * Wraps one shared OkHttp client, built on first use with 10-second connect and read timeouts.
 * Callers fill a Request.Builder, may add the user agent with prepare and a JSON body with
 * createPostBody, and then send it with enqueue (the answer arrives in the callback) or with
 * execute (the calling thread waits). HttpResponse keeps a notice's code and message and parses
 * its body as JSON only when asked.
 */
package com.velvovik.internal.http

import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The mediation's HTTP client: notices, tracking and bid requests. */
object HttpRequests {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }

    @JvmStatic
    fun prepare(builder: Request.Builder): Request.Builder {
        // When the device info has no user agent, OkHttp's default header is left in place.
        Services.deviceInfo.userAgent?.let { builder.header("User-Agent", it) }
        return builder
    }

    @JvmStatic
    fun enqueue(builder: Request.Builder, callback: Callback, log: DebugUnit) {
        // Only the host is logged, so paths and bodies stay out of the debug log.
        if (Services.isDebugLogging()) log.logV("Http request ${builder.build().url.host}")
        client.newCall(builder.build()).enqueue(callback)
    }

    @JvmStatic
    fun execute(builder: Request.Builder, log: DebugUnit): Response {
        if (Services.isDebugLogging()) log.logV("Http request ${builder.build().url.host}")
        // The caller owns the returned Response and must close it, for example through readBody.
        return client.newCall(builder.build()).execute()
    }

    @JvmStatic
    fun readBody(response: Response): String? = response.body?.use { it.string() }

    /** A JSON body; a prefetch request asks the server not to count it. */
    @JvmStatic
    fun createPostBody(builder: Request.Builder, body: String, prefetch: Boolean) {
        if (prefetch) builder.header("X-Prefetch", "1")
        builder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
}

/** The answer to a notice: its code, message and JSON body. */
class HttpResponse(@JvmField val responseCode: Int, @JvmField val message: String, private val body: String?) {
    fun toJson(): JSONObject? = try {
        body?.let { JSONObject(it) }
    } catch (e: Throwable) {
        null
    }
}

package com.velvovik.internal

import android.app.Activity
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdLoadCallback
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

/** Holds one object weakly; the files name the reference ref, reference or viewRef. */
open class AdViewHolder<T>(@JvmField var ref: WeakReference<T>?) {
    /**
     * reference and viewRef only forward to ref, so all three read and write one field.
     */
    var reference: WeakReference<T>?
        get() = ref
        set(value) {
            ref = value
        }
    var viewRef: WeakReference<T>?
        get() = ref
        set(value) {
            ref = value
        }
}

/**
 * Adds nothing to AdViewHolder.
 */
class WeakRefHolder<T>(reference: WeakReference<T>?) : AdViewHolder<T>(reference)

/** The mediation log: one line to the system log, with the stack trace of an error. */
object CASLog {
    @JvmStatic
    fun log(error: Throwable?, message: StringBuilder, priority: Int, tag: String) {
        // The stack trace follows on a new line within the same log entry.
        if (error != null) message.append('\n').append(Log.getStackTraceString(error))
        Log.println(priority, tag, message.toString())
    }
}

typealias LogUtils = CASLog

object CASUtils {
    /** Runs the task on the mediation's worker thread. */
    @JvmStatic
    fun execute(task: Runnable) {
        CASHandler.work(task)
    }

    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        // Any failure, a missing class or a failing static initializer among them, gives null.
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }

    /**
     * An "error" object's message wins even when empty; otherwise the top-level "message", then
     * the "error" field, then "Unknown error".
     */
    @JvmStatic
    fun getErrorMessage(json: JSONObject): String =
        json.optJSONObject("error")?.optString("message")
            ?: json.optString("message").ifEmpty { json.optString("error", "Unknown error") }

    @JvmStatic
    fun parseBid(json: JSONObject, auctionId: String): com.velvovik.mediation.bidding.BidResponse? =
        com.velvovik.mediation.bidding.BidResponse.parse(json, auctionId)

    /** Takes the view off any parent it still has, so it can be added to the banner. */
    @JvmStatic
    fun prepareAdView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    @JvmStatic
    fun print(unit: DebugUnit, priority: Int, message: String) {
        // The log tag and the message are joined with nothing between them.
        Log.println(priority, "CAS.AI", unit.logTag + message)
    }

    /** Drains load callbacks queued while a screen ad was displayed. */
    @JvmStatic
    fun processLoadCallbacks(event: CASEvent<AdLoadCallback>) {
        var node = event.getRoot()
        while (node != null) {
            // next is read after the removal, so the walk relies on remove leaving the node's link
            // in place.
            event.remove(node.value)
            node = node.next
        }
    }
}

object JsonParser {
    @JvmStatic
    fun toHashMap(json: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        // Nested objects become maps and arrays become lists, at any depth; JSONObject.NULL
        // becomes null.
        for (key in json.keys()) map[key] = unwrap(json.opt(key))
        return map
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toHashMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        else -> value
    }
}

object AdScreenRegistry {
    /**
     * Reads the manifest entry of the activity's own class; it throws NameNotFoundException when
     * that class is not declared.
     */
    @JvmStatic
    fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo =
        activity.packageManager.getActivityInfo(ComponentName(activity, activity.javaClass), flags)
}

/*
 * Creates consent platforms, and always returns the UMP one. createBottomSheetDialog reaches
 * Material's BottomSheetDialog only through reflection, so it needs no compile-time dependency on
 * that library, but Class.forName throws if the class is absent. The dialog is set non-cancelable
 * and non-draggable, given the consent layout, and set to the expanded state.
 */
package com.velvovik.internal.consent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

@Suppress("UNCHECKED_CAST")
@SuppressLint("ResourceType")
object ConsentPlatformFactory {

    fun create(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }

    fun createBottomSheetDialog(activity: Activity): Dialog {
        val clazz = Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val dialog = clazz.getConstructor(Context::class.java).newInstance(activity) as Dialog

        // One boxed false is shared by both boolean setters passed through the spread operator.
        val falseArgs = arrayOf<Any>(false)

        clazz.getMethod("setCancelable", Boolean::class.java).invoke(dialog, *falseArgs)
        clazz.getMethod("setDismissWithAnimation", Boolean::class.java).invoke(dialog, true)
        clazz.getMethod("setContentView", Int::class.java).invoke(
            dialog,
            R.layout.cas_consent_layout
        )

        val behavior = clazz.getMethod("getBehavior").invoke(dialog)
        val behaviorClass = behavior.javaClass

        behaviorClass.getMethod("setDraggable", Boolean::class.java).invoke(behavior, *falseArgs)
        // Expanded state
        behaviorClass.getMethod("setState", Int::class.java).invoke(
            behavior,
            3
        )

        return dialog
    }
}
